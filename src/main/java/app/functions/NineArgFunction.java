package app.functions;

import app.base.FunctionBase;

public interface NineArgFunction extends FunctionBase {
}
