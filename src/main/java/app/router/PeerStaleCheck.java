/*
 * Returns true for a routing entry whose RouteInfo.lastUpdatedMs is more than
 * owner.config.routeTimeoutMs before nowMs; an entry exactly routeTimeoutMs old is kept.
 */
package app.router;

import app.functions.l_2;

import java.util.Map;

public final class PeerStaleCheck implements l_2 {
    public final long nowMs;
    public final PeerTable owner;

    public PeerStaleCheck(long nowMs, PeerTable owner) {
        this.nowMs = nowMs;
        this.owner = owner;
    }

    @Override
    public final Object e(Object t) {
        Map.Entry entry = (Map.Entry) t;
        PeerTable o = this.owner;
        g6.j_2.f(o, "this$0");
        g6.j_2.f(entry, "it");
        return Boolean.valueOf(this.nowMs - ((RouteInfo) entry.getValue()).lastUpdatedMs > o.config.routeTimeoutMs);
    }
}
