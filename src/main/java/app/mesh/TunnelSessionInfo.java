/*
 * Value type describing one tunnel: its ids, port, state, direction, creation time and byte
 * counters. The constructor rejects null for the four reference fields through
 * Intrinsics.checkNotNullParameter, which throws and names the parameter. The numeric fields are
 * stored unchecked. equals and hashCode cover all eight fields, so two snapshots of the same
 * session differ once either byte counter moves.
 */
package app.mesh;

import kotlin.jvm.internal.Intrinsics;

/**
 * Read-only snapshot of a tunnel session's state.
 */
public final class TunnelSessionInfo {
    public final String sessionId;
    public final String remotePeerId;
    /**
     * Stored as given, with no 0 to 65535 range check.
     */
    public final int remotePort;
    public final TunnelState state;
    public final TunnelDirection direction;
    public final long createdAt;
    /**
     * Signed long, with no check against negative values; the same holds for bytesReceived.
     */
    public final long bytesSent;
    public final long bytesReceived;

    public TunnelSessionInfo(String sessionId, String remotePeerId, int remotePort, TunnelState state, TunnelDirection direction, long createdAt, long bytesSent, long bytesReceived) {
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(remotePeerId, "remotePeerId");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(direction, "direction");
        this.sessionId = sessionId;
        this.remotePeerId = remotePeerId;
        this.remotePort = remotePort;
        this.state = state;
        this.direction = direction;
        this.createdAt = createdAt;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        return;
    }

    public boolean equals(Object other) {
        boolean result = true;
        if (this != other) {
            if (other instanceof TunnelSessionInfo) {
                TunnelSessionInfo that = (TunnelSessionInfo) other;
                if (Intrinsics.areEqual(this.sessionId, that.sessionId)) {
                    if (Intrinsics.areEqual(this.remotePeerId, that.remotePeerId)) {
                        if (this.remotePort == that.remotePort) {
                            // state and direction are compared by reference.
                            if (this.state == that.state) {
                                if (this.direction == that.direction) {
                                    if (this.createdAt != that.createdAt) {
                                        result = false;
                                    } else {
                                        // Once createdAt matches, the two byte counters decide the
                                        // result, sent first.
                                        if (this.bytesSent != that.bytesSent) {
                                            result = false;
                                        } else {
                                            if (this.bytesReceived != that.bytesReceived) {
                                                result = false;
                                            }
                                        }
                                    }
                                } else {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public int hashCode() {
        // remotePort is added as its own int value, the enums through hashCode and the longs
        // through Long.hashCode, with int overflow wrapping. Example: remotePort 80 adds 80 before
        // the next multiply by 31.
        return (((((((((((((this.sessionId.hashCode() * 31) + this.remotePeerId.hashCode()) * 31) + this.remotePort) * 31) + this.state.hashCode()) * 31) + this.direction.hashCode()) * 31) + Long.hashCode(this.createdAt)) * 31) + Long.hashCode(this.bytesSent)) * 31) + Long.hashCode(this.bytesReceived);
    }

    public String toString() {
        String id = this.sessionId;
        String peer = this.remotePeerId;
        int port = this.remotePort;
        TunnelState currentState = this.state;
        TunnelDirection dir = this.direction;
        long created = this.createdAt;
        long sent = this.bytesSent;
        long received = this.bytesReceived;
        // Example: "TunnelSessionInfo(sessionId=s1, remotePeerId=p2, remotePort=80, state=...,
        // direction=..., createdAt=0, bytesSent=10, bytesReceived=0)".
        return new StringBuilder().append("TunnelSessionInfo(sessionId=").append(id).append(", remotePeerId=").append(peer).append(", remotePort=").append(port).append(", state=").append(currentState).append(", direction=").append(dir).append(", createdAt=").append(created).append(", bytesSent=").append(sent).append(", bytesReceived=").append(received).append(")").toString();
    }
}
