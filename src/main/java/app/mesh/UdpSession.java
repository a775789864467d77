package app.mesh;

import java.net.DatagramSocket;
import java.util.Arrays;

import app.checks.NullChecks;
import app.common.CommonHelpers;
import app.coroutines.Job;
import app.util.StringHelpers;

public final class UdpSession {

    public final DatagramSocket socket;

    public final byte[] srcIp;

    public final int srcPort;

    public final byte[] dstIp;

    public final int dstPort;

    public final Job readJob;

    public long lastActivity;

    public UdpSession(DatagramSocket datagramSocket, byte[] srcIp, int srcPort, byte[] dstIp, int dstPort, Job job) {
        long currentTimeMillis = System.currentTimeMillis();
        this.socket = datagramSocket;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
        this.readJob = job;
        this.lastActivity = currentTimeMillis;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UdpSession)) {
            return false;
        }
        UdpSession udpSession = (UdpSession) other;
        if (NullChecks.areEqual(this.socket, udpSession.socket) && NullChecks.areEqual(this.srcIp, udpSession.srcIp) && this.srcPort == udpSession.srcPort && NullChecks.areEqual(this.dstIp, udpSession.dstIp) && this.dstPort == udpSession.dstPort && NullChecks.areEqual(this.readJob, udpSession.readJob) && this.lastActivity == udpSession.lastActivity) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        int portsHash = StringHelpers.hashInt(this.dstPort, (Arrays.hashCode(this.dstIp) + StringHelpers.hashInt(this.srcPort, (Arrays.hashCode(this.srcIp) + (this.socket.hashCode() * 31)) * 31, 31)) * 31, 31);
        Job job = this.readJob;
        return Long.hashCode(this.lastActivity) + ((portsHash + (job == null ? 0 : job.hashCode())) * 31);
    }

    public final String toString() {
        String srcIpText = Arrays.toString(this.srcIp);
        String dstIpText = Arrays.toString(this.dstIp);
        long lastActivity = this.lastActivity;
        StringBuilder builder = new StringBuilder("UdpSession(socket=");
        builder.append(this.socket);
        builder.append(", srcIp=");
        builder.append(srcIpText);
        builder.append(", srcPort=");
        builder.append(this.srcPort);
        builder.append(", dstIp=");
        builder.append(dstIpText);
        builder.append(", dstPort=");
        builder.append(this.dstPort);
        builder.append(", readJob=");
        builder.append(this.readJob);
        builder.append(", lastActivity=");
        return CommonHelpers.finishWithLong(builder, lastActivity, ")");
    }
}
