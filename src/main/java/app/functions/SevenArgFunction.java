package app.functions;

import app.base.FunctionBase;

public interface SevenArgFunction extends FunctionBase {
}
