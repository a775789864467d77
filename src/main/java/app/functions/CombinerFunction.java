package app.functions;

import java.io.Serializable;

import app.base.FunctionBase;

public interface CombinerFunction extends FunctionBase {
    Object combine(Object first, Object second, Serializable third);
}
