package app.functions;

import app.base.FunctionBase;

public interface TwentyOneArgFunction extends FunctionBase {
}
