/*
 * Predicate body that returns true when an entry's timestamp value is more than 60000 ms before
 * nowMs; with nowMs 100000, an entry at 39999 expires and one at 40000 stays.
 */
package app.router;

import app.functions.l_2;

import java.util.Map;

public final class ExpiryFilter implements l_2 {
    public final long nowMs;

    public ExpiryFilter(long nowMs) {
        this.nowMs = nowMs;
    }

    @Override
    public final Object e(Object t) {
        Map.Entry entry = (Map.Entry) t;
        g6.j_2.f(entry, "it");
        Object value = entry.getValue();
        g6.j_2.e(value, "<get-value>(...)");
        return Boolean.valueOf(this.nowMs - ((Number) value).longValue() > 60000L);
    }
}
