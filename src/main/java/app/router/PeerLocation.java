/*
 * Immutable snapshot of one node's reported position: identifiers, coordinates, accuracy,
 * altitude, speed, bearing and report time in milliseconds. The constructor rejects only null
 * identifiers, so coordinates are stored as given with no range checks. equals, hashCode and
 * toString all follow the constructor's parameter order, not the order in which the fields are
 * declared.
 */
package app.router;

import kotlin.jvm.internal.Intrinsics;

/**
 * Location data reported for a peer node.
 */
public final class PeerLocation {
    public final String nodeId;
    public final String nodeName;
    public final float accuracy;
    public final float bearing;
    public final double altitude;
    public final double longitude;
    /**
     * Plain long stored unchanged; nothing here fills it from the clock.
     */
    public final long timestampMs;
    public final float speed;
    public final double latitude;

    /**
     * Argument order is latitude, longitude, accuracy, altitude, speed, bearing, timestampMs;
     * swapping latitude with longitude, or speed with bearing, compiles without error because the
     * types match.
     */
    public PeerLocation(String nodeId, String nodeName, double latitude, double longitude, float accuracy, double altitude, float speed, float bearing, long timestampMs) {
        Intrinsics.checkNotNullParameter(nodeId, "nodeId");
        Intrinsics.checkNotNullParameter(nodeName, "nodeName");
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.timestampMs = timestampMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PeerLocation)) {
            return false;
        }
        PeerLocation that = (PeerLocation) other;
        if (!Intrinsics.areEqual(this.nodeId, that.nodeId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nodeName, that.nodeName)) {
            return false;
        }
        // Double.compare and Float.compare make NaN equal to NaN and 0.0 differ from -0.0,
        // matching the hash functions used in hashCode.
        if (Double.compare(this.latitude, that.latitude) != 0) {
            return false;
        }
        if (Double.compare(this.longitude, that.longitude) != 0) {
            return false;
        }
        if (Float.compare(this.accuracy, that.accuracy) != 0) {
            return false;
        }
        if (Double.compare(this.altitude, that.altitude) != 0) {
            return false;
        }
        if (Float.compare(this.speed, that.speed) != 0) {
            return false;
        }
        if (Float.compare(this.bearing, that.bearing) != 0) {
            return false;
        }
        // Two reports at the same place but different times are unequal.
        return this.timestampMs == that.timestampMs;
    }

    @Override
    public final int hashCode() {
        // Each field's hash is added to the running value, which is then multiplied by 31, and
        // timestampMs is added last; overflow wraps.
        int hash = (this.nodeId.hashCode() * 31 + this.nodeName.hashCode()) * 31;
        int latitudeHash = (Double.hashCode(this.latitude) + hash) * 31;
        int longitudeHash = (Double.hashCode(this.longitude) + latitudeHash) * 31;
        int accuracyHash = (Float.hashCode(this.accuracy) + longitudeHash) * 31;
        int altitudeHash = (Double.hashCode(this.altitude) + accuracyHash) * 31;
        int speedHash = (Float.hashCode(this.speed) + altitudeHash) * 31;
        int bearingHash = (Float.hashCode(this.bearing) + speedHash) * 31;
        return Long.hashCode(this.timestampMs) + bearingHash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("PeerLocation(nodeId=").append(this.nodeId).append(", nodeName=").append(this.nodeName).append(", latitude=");
        builder.append(this.latitude);
        builder.append(", longitude=");
        builder.append(this.longitude);
        builder.append(", accuracy=");
        builder.append(this.accuracy);
        builder.append(", altitude=");
        builder.append(this.altitude);
        builder.append(", speed=");
        builder.append(this.speed);
        builder.append(", bearing=");
        builder.append(this.bearing);
        builder.append(", timestampMs=");
        builder.append(this.timestampMs);
        builder.append(')');
        return builder.toString();
    }
}
