/*
 * Marker type only: it adds no methods beyond extending kotlin.Function.
 */
package app.functions;

import kotlin.Function;

public interface EighteenArgFunction extends Function {
}
