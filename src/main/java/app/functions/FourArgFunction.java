package app.functions;

import app.base.FunctionBase;

public interface FourArgFunction extends FunctionBase {
}
