package app.functions;

import app.base.FunctionBase;

public interface EightArgFunction extends FunctionBase {
}
