/*
 * Value record for a peer reached over a direct link: identity, mesh address, transport, link
 * quality, last-seen time in milliseconds, gateway flag and device text. equals compares all eight
 * fields, and hashCode and toString are built from the same fields in the same order. deviceInfo
 * is the only field that can be reassigned after construction.
 */
package app.router;

import net.almelix.mesh.transport.LinkQuality;
import net.almelix.mesh.transport.TransportType;

import r9.x;

import s.s_2;

/**
 * Information about a directly connected peer.
 */
public final class DirectPeerInfo {
    public final String peerId;
    public final String peerName;
    public final String meshIp;
    public final TransportType transportType;
    public final LinkQuality linkQuality;
    public final long lastSeenMs;
    public final boolean isGateway;
    /**
     * Reassigning this changes equals and hashCode, so do not change it on an instance held as a
     * key in a hash-based set or map.
     */
    public String deviceInfo;

    public DirectPeerInfo(String peerId, String peerName, String meshIp, TransportType transportType, LinkQuality linkQuality, long lastSeenMs, boolean isGateway, String deviceInfo) {
        g6.j_2.f(deviceInfo, "deviceInfo");
        this.peerId = peerId;
        this.peerName = peerName;
        this.meshIp = meshIp;
        this.transportType = transportType;
        this.linkQuality = linkQuality;
        this.lastSeenMs = lastSeenMs;
        this.isGateway = isGateway;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DirectPeerInfo)) {
            return false;
        }
        DirectPeerInfo that = (DirectPeerInfo) other;
        if (!g6.j_2.b(this.peerId, that.peerId)) {
            return false;
        }
        if (!g6.j_2.b(this.peerName, that.peerName)) {
            return false;
        }
        if (!g6.j_2.b(this.meshIp, that.meshIp)) {
            return false;
        }
        // transportType is compared by reference with !=, unlike the other object fields.
        if (this.transportType != that.transportType) {
            return false;
        }
        if (!g6.j_2.b(this.linkQuality, that.linkQuality)) {
            return false;
        }
        if (this.lastSeenMs != that.lastSeenMs) {
            return false;
        }
        if (this.isGateway != that.isGateway) {
            return false;
        }
        return g6.j_2.b(this.deviceInfo, that.deviceInfo);
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode() directly on peerId, transportType, linkQuality and deviceInfo,
        // so it throws NullPointerException if any of them is null.
        int hash = a0.i.c(a0.i.c(this.peerId.hashCode() * 31, 31, this.peerName), 31, this.meshIp);
        int transportHash = (this.transportType.hashCode() + hash) * 31;
        int linkHash = (this.linkQuality.hashCode() + transportHash) * 31;
        int gatewayHash = x.g(x.h(this.lastSeenMs, linkHash, 31), 31, this.isGateway);
        return this.deviceInfo.hashCode() + gatewayHash;
    }

    @Override
    public final String toString() {
        // deviceInfo is read once into a local, so the printed value is the one seen when toString
        // began.
        String str = this.deviceInfo;
        StringBuilder builder = s_2.h("DirectPeerInfo(peerId=", this.peerId, ", peerName=", this.peerName, ", meshIp=");
        builder.append(this.meshIp);
        builder.append(", transportType=");
        builder.append(this.transportType);
        builder.append(", linkQuality=");
        builder.append(this.linkQuality);
        builder.append(", lastSeenMs=");
        builder.append(this.lastSeenMs);
        builder.append(", isGateway=");
        builder.append(this.isGateway);
        builder.append(", deviceInfo=");
        builder.append(str);
        builder.append(')');
        return builder.toString();
    }
}
