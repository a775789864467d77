package app.functions;

import app.base.FunctionBase;

public interface SixteenArgFunction extends FunctionBase {
}
