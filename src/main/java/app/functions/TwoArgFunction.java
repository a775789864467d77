package app.functions;

import app.base.FunctionBase;

public interface TwoArgFunction extends FunctionBase {
    Object invoke(Object first, Object second);
}
