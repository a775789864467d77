package app.functions;

import app.base.FunctionBase;

public interface NineteenArgFunction extends FunctionBase {
}
