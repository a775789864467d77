package app.functions;

import app.base.FunctionBase;

public interface TwentyArgFunction extends FunctionBase {
}
