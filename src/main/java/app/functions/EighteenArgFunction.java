package app.functions;

import app.base.FunctionBase;

public interface EighteenArgFunction extends FunctionBase {
}
