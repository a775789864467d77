/*
 * Records a peer that has dropped off: its id, its name, the last transport it used and the time
 * of the disconnect. Two mutable counters track reconnection attempts. Equality, hashing and the
 * text form all include those mutable fields. Incrementing reconnectAttempts or updating
 * lastAttemptMs therefore changes the hash, so an instance stored in a hash-based collection
 * should not be mutated while it is there.
 */
package app.mesh;

import app.checks.NullChecks;
import app.common.CommonHelpers;
import app.text.TextBuilders;
import app.util.StringHelpers;

import net.almelix.mesh.transport.TransportType;

public final class DisconnectedPeerInfo {
    public final String peerId;
    public final String peerName;
    public final TransportType lastTransport;
    public final long disconnectedAtMs;
    public int reconnectAttempts;
    public long lastAttemptMs;

    public DisconnectedPeerInfo(String peerId, String peerName, TransportType lastTransport) {
        // The disconnect time is taken from the clock at construction and cannot be reassigned
        // afterwards.
        long currentTimeMillis = System.currentTimeMillis();
        this.peerId = peerId;
        this.peerName = peerName;
        this.lastTransport = lastTransport;
        this.disconnectedAtMs = currentTimeMillis;
        // Both counters start at zero, so a fresh record differs from an updated one in equals.
        this.reconnectAttempts = 0;
        this.lastAttemptMs = 0L;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DisconnectedPeerInfo)) {
            return false;
        }
        DisconnectedPeerInfo disconnectedPeerInfo = (DisconnectedPeerInfo) other;
        if (!NullChecks.areEqual(this.peerId, disconnectedPeerInfo.peerId)) {
            return false;
        }
        if (!NullChecks.areEqual(this.peerName, disconnectedPeerInfo.peerName)) {
            return false;
        }
        if (this.lastTransport != disconnectedPeerInfo.lastTransport) {
            return false;
        }
        // All three numeric fields must match, including the mutable counters.
        if (this.disconnectedAtMs == disconnectedPeerInfo.disconnectedAtMs && this.reconnectAttempts == disconnectedPeerInfo.reconnectAttempts && this.lastAttemptMs == disconnectedPeerInfo.lastAttemptMs) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Chains helper calls that cover peerId, peerName and transport, then disconnectedAt and
        // reconnectAttempts, following the field order of equals; lastAttemptMs is added last
        // without a further multiply.
        int transportHash = (this.lastTransport.hashCode() + CommonHelpers.hashString(this.peerId.hashCode() * 31, 31, this.peerName)) * 31;
        long disconnectedAt = this.disconnectedAtMs;
        return Long.hashCode(this.lastAttemptMs) + StringHelpers.hashInt(this.reconnectAttempts, StringHelpers.hashLong(disconnectedAt, transportHash, 31), 31);
    }

    public final String toString() {
        // The helper writes the prefix and the first two fields; the remaining fields are appended
        // in declaration order.
        StringBuilder builder = TextBuilders.startBuilder("DisconnectedPeerInfo(peerId=", this.peerId, ", peerName=", this.peerName, ", lastTransport=");
        builder.append(this.lastTransport);
        builder.append(", disconnectedAtMs=");
        builder.append(this.disconnectedAtMs);
        builder.append(", reconnectAttempts=");
        builder.append(this.reconnectAttempts);
        builder.append(", lastAttemptMs=");
        // The helper appends lastAttemptMs and the closing parenthesis, then returns the finished
        // string.
        return CommonHelpers.finishWithLong(builder, this.lastAttemptMs, ")");
    }
}
