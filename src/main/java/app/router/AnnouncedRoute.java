/*
 * Immutable value type for one destination entry inside an announcement: the destination's
 * identity, its hop distance, a quality score, a gateway flag and its VLAN ids. The constructor
 * rejects null strings and a null VLAN set. equals, hashCode and toString all cover the same seven
 * fields, so instances can serve by value as set elements or map keys.
 */
package app.router;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * A route entry carried in a route announcement.
 */
public final class AnnouncedRoute {
    public final String destinationId;
    public final String destinationName;
    public final String destinationIp;

    /**
     * Not range-checked; parseAnnouncement supplies 1 when the hop text yields no Integer.
     */
    public final int hopCount;

    public final float qualityScore;
    /**
     * Compared with Set.equals, so the order of VLAN ids does not affect equality.
     */
    public final Set<Integer> vlanMemberships;
    public final boolean isGateway;

    public AnnouncedRoute(String destinationId, String destinationName, String destinationIp, int hopCount, float qualityScore, boolean isGateway, Set<Integer> vlanMemberships) {
        Intrinsics.checkNotNullParameter(destinationId, "destinationId");
        Intrinsics.checkNotNullParameter(destinationName, "destinationName");
        Intrinsics.checkNotNullParameter(destinationIp, "destinationIp");
        Intrinsics.checkNotNullParameter(vlanMemberships, "vlanMemberships");
        this.destinationId = destinationId;
        this.destinationName = destinationName;
        this.destinationIp = destinationIp;
        this.hopCount = hopCount;
        this.qualityScore = qualityScore;
        this.isGateway = isGateway;
        this.vlanMemberships = vlanMemberships;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnnouncedRoute)) {
            return false;
        }
        AnnouncedRoute that = (AnnouncedRoute) other;
        if (!Intrinsics.areEqual(this.destinationId, that.destinationId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.destinationName, that.destinationName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.destinationIp, that.destinationIp)) {
            return false;
        }
        if (this.hopCount != that.hopCount) {
            return false;
        }
        // Float.compare treats two NaN scores as equal and 0.0f and -0.0f as different, which
        // keeps equals consistent with Float.hashCode.
        if (Float.compare(this.qualityScore, that.qualityScore) != 0) {
            return false;
        }
        if (this.isGateway != that.isGateway) {
            return false;
        }
        return Intrinsics.areEqual(this.vlanMemberships, that.vlanMemberships);
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running value by 31 before adding the next field's hash, in the
        // order id, name, ip, hopCount, qualityScore, isGateway, vlanMemberships, and int overflow
        // simply wraps; with hopCount 3 the hop step is (3 + hash) * 31.
        int hash = (((this.destinationId.hashCode() * 31) + this.destinationName.hashCode()) * 31 + this.destinationIp.hashCode()) * 31;
        int hopHash = (Integer.hashCode(this.hopCount) + hash) * 31;
        int gatewayHash = (Boolean.hashCode(this.isGateway) + (Float.hashCode(this.qualityScore) + hopHash) * 31) * 31;
        return this.vlanMemberships.hashCode() + gatewayHash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("AnnouncedRoute(destinationId=").append(this.destinationId).append(", destinationName=").append(this.destinationName).append(", destinationIp=");
        builder.append(this.destinationIp);
        builder.append(", hopCount=");
        builder.append(this.hopCount);
        builder.append(", qualityScore=");
        builder.append(this.qualityScore);
        builder.append(", isGateway=");
        builder.append(this.isGateway);
        builder.append(", vlanMemberships=");
        builder.append(this.vlanMemberships);
        builder.append(')');
        return builder.toString();
    }
}
