package app.functions;

import app.base.FunctionBase;

public interface FifteenArgFunction extends FunctionBase {
}
