/*
 * An empty interface whose one role is to be a kotlin.Function subtype.
 */
package app.functions;

import kotlin.Function;

public interface ThirteenArgFunction extends Function {
}
