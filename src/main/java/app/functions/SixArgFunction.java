package app.functions;

import app.base.FunctionBase;

public interface SixArgFunction extends FunctionBase {
}
