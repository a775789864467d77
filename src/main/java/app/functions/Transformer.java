/*
 * A single-argument callback that maps one input object to one result object.
 */
package app.functions;

import kotlin.Function;

public interface Transformer extends Function {
    Object apply(Object input);
}
