/*
 * Immutable record of one node's announcement: source identity and mesh ip, the routes it
 * advertises, a gateway flag, creation time, optional location and an end-to-end public key. The
 * main constructor stores everything as given. The second constructor stamps the current time and,
 * by mask bits, replaces location or key arguments with zero or empty defaults. copy$default
 * builds a new instance from an existing one: it keeps identity, routes, gateway flag and
 * timestamp, and picks location and key per mask bit.
 */
package app.router;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Route announcement sent by a node: its routes, gateway flag, location and
 * end-to-end public key.
 */
public final class RouteAnnouncement {
    public final String sourceId;
    public final String sourceName;
    public final String sourceIp;
    public final String e2ePublicKey;

    /**
     * The main constructor does not null-check this, but hashCode calls routes.hashCode(), so a
     * null list makes hashCode throw.
     */
    public final List<AnnouncedRoute> routes;

    public final double latitude;
    /**
     * Epoch milliseconds when set by the second constructor; copy$default carries it over, so a
     * copy keeps the original creation time.
     */
    public final long timestamp;
    public final float gpsAccuracy;

    public final double longitude;
    public final boolean isGateway;

    public RouteAnnouncement(String sourceId, String sourceName, String sourceIp, List<AnnouncedRoute> routes, boolean isGateway, long timestamp, double latitude, double longitude, float gpsAccuracy, String e2ePublicKey) {
        Intrinsics.checkNotNullParameter(sourceId, "sourceId");
        Intrinsics.checkNotNullParameter(sourceName, "sourceName");
        Intrinsics.checkNotNullParameter(sourceIp, "sourceIp");
        Intrinsics.checkNotNullParameter(e2ePublicKey, "e2ePublicKey");
        this.sourceId = sourceId;
        this.sourceName = sourceName;
        this.sourceIp = sourceIp;
        this.routes = routes;
        this.isGateway = isGateway;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gpsAccuracy = gpsAccuracy;
        this.e2ePublicKey = e2ePublicKey;
    }

    public static RouteAnnouncement copy$default(RouteAnnouncement routeAnnouncement, double latitude, double longitude, float gpsAccuracy, String e2ePublicKey, int mask) {
        String sourceId = routeAnnouncement.sourceId;
        String sourceName = routeAnnouncement.sourceName;
        String sourceIp = routeAnnouncement.sourceIp;
        List<AnnouncedRoute> routes = routeAnnouncement.routes;
        boolean isGateway = routeAnnouncement.isGateway;
        long timestamp = routeAnnouncement.timestamp;
        // Here a set bit keeps the original value and a clear bit takes the argument: mask 576 (64
        // + 512) keeps latitude and the key but takes the passed longitude and accuracy.
        if ((mask & 64) != 0) {
            latitude = routeAnnouncement.latitude;
        }
        double newLatitude = latitude;
        if ((mask & 128) != 0) {
            longitude = routeAnnouncement.longitude;
        }
        double newLongitude = longitude;
        if ((mask & 256) != 0) {
            gpsAccuracy = routeAnnouncement.gpsAccuracy;
        }
        float newAccuracy = gpsAccuracy;
        if ((mask & 512) != 0) {
            e2ePublicKey = routeAnnouncement.e2ePublicKey;
        }
        // Only fields copied from the original are checked here; if the 512 bit is clear and a
        // null key is passed, the main constructor rejects it.
        Intrinsics.checkNotNullParameter(sourceId, "sourceId");
        Intrinsics.checkNotNullParameter(sourceName, "sourceName");
        Intrinsics.checkNotNullParameter(sourceIp, "sourceIp");
        Intrinsics.checkNotNullParameter(routes, "routes");
        return new RouteAnnouncement(sourceId, sourceName, sourceIp, routes, isGateway, timestamp, newLatitude, newLongitude, newAccuracy, e2ePublicKey);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RouteAnnouncement)) {
            return false;
        }
        RouteAnnouncement that = (RouteAnnouncement) other;
        if (!Intrinsics.areEqual(this.sourceId, that.sourceId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sourceName, that.sourceName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sourceIp, that.sourceIp)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.routes, that.routes)) {
            return false;
        }
        if (this.isGateway != that.isGateway) {
            return false;
        }
        // Announcements with identical content but different creation times are not equal.
        if (this.timestamp != that.timestamp) {
            return false;
        }
        // Double.compare and Float.compare make NaN equal to NaN and 0.0 differ from -0.0.
        if (Double.compare(this.latitude, that.latitude) != 0) {
            return false;
        }
        if (Double.compare(this.longitude, that.longitude) != 0) {
            return false;
        }
        if (Float.compare(this.gpsAccuracy, that.gpsAccuracy) != 0) {
            return false;
        }
        return Intrinsics.areEqual(this.e2ePublicKey, that.e2ePublicKey);
    }

    @Override
    public final int hashCode() {
        int hash = (((this.sourceId.hashCode() * 31) + this.sourceName.hashCode()) * 31 + this.sourceIp.hashCode()) * 31;
        // The hash follows constructor order (routes before isGateway, then timestamp),
        // multiplying by 31 between fields and wrapping on overflow.
        int gatewayHash = (Boolean.hashCode(this.isGateway) + (this.routes.hashCode() + hash) * 31) * 31;
        int timestampHash = (Long.hashCode(this.timestamp) + gatewayHash) * 31;
        int latitudeHash = (Double.hashCode(this.latitude) + timestampHash) * 31;
        int longitudeHash = (Double.hashCode(this.longitude) + latitudeHash) * 31;
        int accuracyHash = (Float.hashCode(this.gpsAccuracy) + longitudeHash) * 31;
        return this.e2ePublicKey.hashCode() + accuracyHash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("RouteAnnouncement(sourceId=").append(this.sourceId).append(", sourceName=").append(this.sourceName).append(", sourceIp=");
        builder.append(this.sourceIp);
        builder.append(", routes=");
        builder.append(this.routes);
        builder.append(", isGateway=");
        builder.append(this.isGateway);
        builder.append(", timestamp=");
        builder.append(this.timestamp);
        builder.append(", latitude=");
        builder.append(this.latitude);
        builder.append(", longitude=");
        builder.append(this.longitude);
        builder.append(", gpsAccuracy=");
        builder.append(this.gpsAccuracy);
        builder.append(", e2ePublicKey=");
        builder.append(this.e2ePublicKey);
        builder.append(')');
        return builder.toString();
    }

    public RouteAnnouncement(String sourceId, String sourceName, String sourceIp, ArrayList<AnnouncedRoute> routes, boolean isGateway, double latitude, double longitude, float gpsAccuracy, String e2ePublicKey, int mask) {
        // In this constructor a set bit means the default instead: mask 64 gives latitude 0.0, 512
        // gives an empty key, and a mask with none of 64, 128, 256 or 512 set, such as 32, keeps
        // every argument.
        this(sourceId, sourceName, sourceIp, routes, isGateway, System.currentTimeMillis(), (mask & 64) != 0 ? 0.0d : latitude, (mask & 128) != 0 ? 0.0d : longitude, (mask & 256) != 0 ? 0.0f : gpsAccuracy, (mask & 512) != 0 ? "" : e2ePublicKey);
    }
}
