package app.router;

import java.util.Set;

import r9.x;

import s.s_2;

/**
 * A route entry carried in a route announcement.
 */
public final class AnnouncedRoute {
    public final String destinationId;
    public final String destinationName;
    public final String destinationIp;

    public final int hopCount;

    public final float qualityScore;
    public final Set vlanMemberships;
    public final boolean isGateway;

    public AnnouncedRoute(String destinationId, String destinationName, String destinationIp, int hopCount, float qualityScore, boolean isGateway, Set vlanMemberships) {
        g6.j_2.f(destinationId, "destinationId");
        g6.j_2.f(destinationName, "destinationName");
        g6.j_2.f(destinationIp, "destinationIp");
        g6.j_2.f(vlanMemberships, "vlanMemberships");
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
        if (!g6.j_2.b(this.destinationId, that.destinationId)) {
            return false;
        }
        if (!g6.j_2.b(this.destinationName, that.destinationName)) {
            return false;
        }
        if (!g6.j_2.b(this.destinationIp, that.destinationIp)) {
            return false;
        }
        if (this.hopCount != that.hopCount) {
            return false;
        }
        if (Float.compare(this.qualityScore, that.qualityScore) != 0) {
            return false;
        }
        if (this.isGateway != that.isGateway) {
            return false;
        }
        return g6.j_2.b(this.vlanMemberships, that.vlanMemberships);
    }

    @Override
    public final int hashCode() {
        int hash = a0.i.c(a0.i.c(this.destinationId.hashCode() * 31, 31, this.destinationName), 31, this.destinationIp);
        int hopHash = x.d(this.hopCount, hash, 31);
        int gatewayHash = x.g((Float.hashCode(this.qualityScore) + hopHash) * 31, 31, this.isGateway);
        return this.vlanMemberships.hashCode() + gatewayHash;
    }

    @Override
    public final String toString() {
        StringBuilder builder = s_2.h("AnnouncedRoute(destinationId=", this.destinationId, ", destinationName=", this.destinationName, ", destinationIp=");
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
