package app.functions;

import app.base.FunctionBase;

public interface FiveArgFunction extends FunctionBase {
}
