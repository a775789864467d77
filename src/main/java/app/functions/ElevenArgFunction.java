package app.functions;

import app.base.FunctionBase;

public interface ElevenArgFunction extends FunctionBase {
}
