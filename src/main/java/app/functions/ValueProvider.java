/*
 * A no-argument callback that produces a value each time provideValue is called.
 */
package app.functions;

import kotlin.Function;

public interface ValueProvider extends Function {
    Object provideValue();
}
