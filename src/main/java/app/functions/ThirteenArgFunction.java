package app.functions;

import app.base.FunctionBase;

public interface ThirteenArgFunction extends FunctionBase {
}
