package app.functions;

import app.base.FunctionBase;

public interface TwelveArgFunction extends FunctionBase {
}
