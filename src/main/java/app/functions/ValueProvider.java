package app.functions;

import app.base.FunctionBase;

public interface ValueProvider extends FunctionBase {
    Object provideValue();
}
