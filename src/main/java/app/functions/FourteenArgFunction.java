/*
 * Declares no methods; it only marks implementers as kotlin.Function values.
 */
package app.functions;

import kotlin.Function;

public interface FourteenArgFunction extends Function {
}
