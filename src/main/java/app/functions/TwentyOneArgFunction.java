/*
 * Declares no methods; implementers are typed only as kotlin.Function here.
 */
package app.functions;

import kotlin.Function;

public interface TwentyOneArgFunction extends Function {
}
