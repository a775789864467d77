package app.functions;

import app.base.FunctionBase;

public interface TenArgFunction extends FunctionBase {
}
