/*
 * Declares a callback that merges two values with a serializable third into one result.
 */
package app.functions;

import java.io.Serializable;

import kotlin.Function;

public interface CombinerFunction extends Function {
    Object combine(Object first, Object second, Serializable third);
}
