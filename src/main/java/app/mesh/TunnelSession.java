package app.mesh;

/**
 * A single active TCP tunnel session.
 */
public final class TunnelSession {
    public final String sessionId;
    public final String remotePeerId;
    public final int remotePort;
    public final java.net.Socket localSocket;
    public TunnelState state;
    public final TunnelDirection direction;
    public final long createdAt;
    public final java.util.concurrent.atomic.AtomicLong bytesSent;
    public final java.util.concurrent.atomic.AtomicLong bytesReceived;
    public final n6.k_2 ackDeferred;

    public TunnelSession(String sessionId, String remotePeerId, int remotePort, java.net.Socket localSocket, TunnelState state, TunnelDirection direction) {
        long now = java.lang.System.currentTimeMillis();
        java.util.concurrent.atomic.AtomicLong sent = new java.util.concurrent.atomic.AtomicLong(0L);
        java.util.concurrent.atomic.AtomicLong received = new java.util.concurrent.atomic.AtomicLong(0L);
        n6.l_2 deferred = new n6.l_2(true);
        deferred.C(null);
        g6.j_2.f(sessionId, "sessionId");
        g6.j_2.f(remotePeerId, "remotePeerId");
        this.sessionId = sessionId;
        this.remotePeerId = remotePeerId;
        this.remotePort = remotePort;
        this.localSocket = localSocket;
        this.state = state;
        this.direction = direction;
        this.createdAt = now;
        this.bytesSent = sent;
        this.bytesReceived = received;
        this.ackDeferred = deferred;
        return;
    }

    public boolean equals(Object other) {
        boolean result = true;
        if (this != other) {
            if (other instanceof TunnelSession) {
                TunnelSession that = (TunnelSession) other;
                if (g6.j_2.b(this.sessionId, that.sessionId)) {
                    if (g6.j_2.b(this.remotePeerId, that.remotePeerId)) {
                        if (this.remotePort == that.remotePort) {
                            if (g6.j_2.b(this.localSocket, that.localSocket)) {
                                if (this.state == that.state) {
                                    if (this.direction == that.direction) {
                                        if (this.createdAt != that.createdAt) {
                                            result = false;
                                        } else {
                                            if (g6.j_2.b(this.bytesSent, that.bytesSent)) {
                                                if (g6.j_2.b(this.bytesReceived, that.bytesReceived)) {
                                                    if (!g6.j_2.b(this.ackDeferred, that.ackDeferred)) {
                                                        result = false;
                                                    }
                                                } else {
                                                    result = false;
                                                }
                                            } else {
                                                result = false;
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
            } else {
                result = false;
            }
        }
        return result;
    }

    public int hashCode() {
        int base = (((this.sessionId.hashCode() * 31) + this.remotePeerId.hashCode()) * 31) + this.remotePort;
        int socketHash = 0;
        if (this.localSocket != null) {
            socketHash = this.localSocket.hashCode();
        }
        return (((((((((((((base * 31) + socketHash) * 31) + this.state.hashCode()) * 31) + this.direction.hashCode()) * 31) + Long.hashCode(this.createdAt)) * 31) + this.bytesSent.hashCode()) * 31) + this.bytesReceived.hashCode()) * 31) + this.ackDeferred.hashCode();
    }

    public String toString() {
        int port = this.remotePort;
        java.net.Socket socket = this.localSocket;
        TunnelState currentState = this.state;
        TunnelDirection dir = this.direction;
        long created = this.createdAt;
        java.util.concurrent.atomic.AtomicLong sent = this.bytesSent;
        java.util.concurrent.atomic.AtomicLong received = this.bytesReceived;
        n6.k_2 ack = this.ackDeferred;
        return new StringBuilder().append("TunnelSession(sessionId=").append(this.sessionId).append(", remotePeerId=").append(this.remotePeerId).append(", remotePort=").append(port).append(", localSocket=").append(socket).append(", state=").append(currentState).append(", direction=").append(dir).append(", createdAt=").append(created).append(", bytesSent=").append(sent).append(", bytesReceived=").append(received).append(", ackDeferred=").append(ack).append(")").toString();
    }
}
