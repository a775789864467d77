/*
 * One function object serves two unrelated callers and switches on kind. Kind 0 is the route
 * filter that removePeer hands to removeIf: it selects entries whose RouteInfo.nextHopId matches
 * peerId. Any other kind treats its argument as a ChazConfig and returns the result of
 * ChazConfig.copy$default, with peerId placed in one argument slot.
 */
package app.router;

import app.settings.ChazConfig;

import app.functions.l_2;

import java.util.Map;

/**
 * Function with two uses: kind 0 matches route entries whose next hop is the
 * given peer; any other kind copies a config with the given value set.
 */
public final class PeerSelector implements l_2 {
    public final int kind;
    public final String peerId;

    public PeerSelector(String peerId, int kind) {
        this.kind = kind;
        this.peerId = peerId;
    }

    @Override
    public final Object e(Object t) {
        // The argument is cast without a type check, so pairing the wrong kind with an argument
        // fails with ClassCastException.
        switch (this.kind) {
            case 0:
                Map.Entry entry = (Map.Entry) t;
                String str = this.peerId;
                g6.j_2.f(str, "$peerId");
                g6.j_2.f(entry, "it");
                return Boolean.valueOf(g6.j_2.b(((RouteInfo) entry.getValue()).nextHopId, str));
            default:
                ChazConfig config = (ChazConfig) t;
                g6.j_2.f(config, "$this$update");
                return ChazConfig.copy$default(config, null, null, 0, 0, 0, null, false, false, false, false, false, false, false,
                        false, null, null, 0, false, null, null, false, false, false, false, null, false, false,
                        false, false, false, false, this.peerId, null, null, false, null, null, 0L, null, false, false,
                        false, false, false, 0L, false, null, null, null, null, null, false, null, 0, false, null,
                        false, null, null, false, -1, -1073741825, -1, 262143);
        }
    }
}
