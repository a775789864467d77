package app.functions;

import app.base.FunctionBase;

public interface Transformer extends FunctionBase {
    Object apply(Object input);
}
