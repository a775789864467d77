package app.functions;

import app.base.FunctionBase;

public interface FourteenArgFunction extends FunctionBase {
}
