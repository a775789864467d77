/*
 * A callback that takes two objects through invoke and returns one result.
 */
package app.functions;

import kotlin.Function;

public interface TwoArgFunction extends Function {
    Object invoke(Object first, Object second);
}
