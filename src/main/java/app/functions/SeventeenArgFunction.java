package app.functions;

import app.base.FunctionBase;

public interface SeventeenArgFunction extends FunctionBase {
}
