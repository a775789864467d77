/*
 * Immutable value record describing one blast session: its id, mode, group, initiator, role, start
 * time, participant set and duplex flag. The constructor fills the role and start time itself, so
 * callers supply only the identifying data. Equality, hashing and the text form all cover the same
 * nine fields in the same order. Because the start time is part of equality, two sessions built
 * from identical arguments in different milliseconds compare unequal.
 */
package app.mesh;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class BlastSession {

    public final String sessionId;

    public final BlastMode type;

    public final String groupId;

    public final String initiatorId;

    public final String initiatorName;

    public final BlastRole role;

    public final long startTimeMs;

    public final Set<String> participants;

    public final boolean fullDuplex;

    public BlastSession(String sessionId, BlastMode type, String groupId, String initiatorId, String initiatorName, Set<String> participants, boolean fullDuplex) {
        // No constructor argument sets the role, so every session built here starts as a LISTENER.
        BlastRole role = BlastRole.LISTENER;
        // The clock is read once at construction; that value becomes startTimeMs and takes part in
        // equals and hashCode.
        long currentTimeMillis = System.currentTimeMillis();
        // These checks throw before any field is assigned, so a session never holds a null id,
        // type, group or initiator.
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(groupId, "groupId");
        Intrinsics.checkNotNullParameter(initiatorId, "initiatorId");
        Intrinsics.checkNotNullParameter(initiatorName, "initiatorName");
        this.sessionId = sessionId;
        this.type = type;
        this.groupId = groupId;
        this.initiatorId = initiatorId;
        this.initiatorName = initiatorName;
        this.role = role;
        this.startTimeMs = currentTimeMillis;
        // The caller's set reference is stored as it is, so later changes to that set change this
        // session's equals and hashCode results.
        this.participants = participants;
        this.fullDuplex = fullDuplex;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BlastSession)) {
            return false;
        }
        BlastSession blastSession = (BlastSession) other;
        if (!Intrinsics.areEqual(this.sessionId, blastSession.sessionId)) {
            return false;
        }
        if (this.type != blastSession.type) {
            return false;
        }
        if (!Intrinsics.areEqual(this.groupId, blastSession.groupId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.initiatorId, blastSession.initiatorId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.initiatorName, blastSession.initiatorName)) {
            return false;
        }
        if (this.role != blastSession.role) {
            return false;
        }
        // Start time and participants are compared last, and the duplex flag decides the result
        // only when both of them match.
        if (this.startTimeMs == blastSession.startTimeMs && Intrinsics.areEqual(this.participants, blastSession.participants)) {
            return this.fullDuplex == blastSession.fullDuplex;
        }
        return false;
    }

    public final int hashCode() {
        // Folds the fields in the same order that equals compares them, multiplying the running
        // total by 31 between fields; for example, a running total h becomes (h + groupId hash) *
        // 31.
        int hash = (this.type.hashCode() + (this.sessionId.hashCode() * 31)) * 31;
        hash = (((hash + this.groupId.hashCode()) * 31 + this.initiatorId.hashCode()) * 31 + this.initiatorName.hashCode()) * 31;
        hash = (Long.hashCode(this.startTimeMs) + (this.role.hashCode() + hash) * 31) * 31;
        // The participants hash is added before the final multiply, so two sessions with equal
        // sets but different duplex flags still differ by the Boolean hash.
        return Boolean.hashCode(this.fullDuplex) + ((this.participants.hashCode() + hash) * 31);
    }

    public final String toString() {
        StringBuilder sb2 = new StringBuilder("BlastSession(sessionId=");
        sb2.append(this.sessionId);
        sb2.append(", type=");
        sb2.append(this.type);
        sb2.append(", groupId=");
        sb2.append(this.groupId);
        sb2.append(", initiatorId=");
        sb2.append(this.initiatorId);
        sb2.append(", initiatorName=");
        sb2.append(this.initiatorName);
        sb2.append(", role=");
        sb2.append(this.role);
        sb2.append(", startTimeMs=");
        sb2.append(this.startTimeMs);
        sb2.append(", participants=");
        sb2.append(this.participants);
        sb2.append(", isFullDuplex=");
        sb2.append(this.fullDuplex);
        sb2.append(")");
        return sb2.toString();
    }
}
