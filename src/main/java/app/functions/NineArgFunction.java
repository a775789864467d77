/*
 * Marker type only: extends kotlin.Function and declares no methods of its own.
 */
package app.functions;

import kotlin.Function;

public interface NineArgFunction extends Function {
}
