package app.mesh;

import java.net.Socket;
import java.util.Arrays;

import app.checks.NullChecks;
import app.coroutines.Job;
import app.coroutines.ReadJob;
import app.util.StringHelpers;

public final class TcpSession {

    public final Socket socket;

    public final byte[] srcIp;

    public final int srcPort;

    public final byte[] dstIp;

    public final int dstPort;

    public long mySeqNum;

    public long clientSeqNum;

    public final int state;

    public final ReadJob readJob;

    public final boolean isMeshTraffic;

    public TcpSession(Socket socket, byte[] srcIp, int srcPort, byte[] dstIp, int dstPort, long mySeqNum, long clientSeqNum, int state, ReadJob readJob, boolean isMeshTraffic) {
        this.socket = socket;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
        this.mySeqNum = mySeqNum;
        this.clientSeqNum = clientSeqNum;
        this.state = state;
        this.readJob = readJob;
        this.isMeshTraffic = isMeshTraffic;
    }

    // Bits in the mask mark which arguments keep the original session's value.
    public static TcpSession copy(TcpSession tcpSession, long mySeqNum, Job job, int mask) {
        Socket socket = tcpSession.socket;
        byte[] srcIp = tcpSession.srcIp;
        int srcPort = tcpSession.srcPort;
        byte[] dstIp = tcpSession.dstIp;
        int dstPort = tcpSession.dstPort;
        if ((mask & 32) != 0) {
            mySeqNum = tcpSession.mySeqNum;
        }
        return new TcpSession(socket, srcIp, srcPort, dstIp, dstPort, mySeqNum, tcpSession.clientSeqNum, tcpSession.state, (mask & 256) != 0 ? tcpSession.readJob : job, tcpSession.isMeshTraffic);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TcpSession)) {
            return false;
        }
        TcpSession tcpSession = (TcpSession) other;
        if (this.socket.equals(tcpSession.socket) && this.srcIp.equals(tcpSession.srcIp) && this.srcPort == tcpSession.srcPort && this.dstIp.equals(tcpSession.dstIp) && this.dstPort == tcpSession.dstPort && this.mySeqNum == tcpSession.mySeqNum && this.clientSeqNum == tcpSession.clientSeqNum && this.state == tcpSession.state && NullChecks.areEqual(this.readJob, tcpSession.readJob) && this.isMeshTraffic == tcpSession.isMeshTraffic) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        ReadJob job = this.readJob;
        return Boolean.hashCode(this.isMeshTraffic) + ((((job == null ? 0 : job.hashCode()) + StringHelpers.hashInt(this.state, StringHelpers.hashLong(this.clientSeqNum, StringHelpers.hashLong(this.mySeqNum, StringHelpers.hashInt(this.dstPort, (Arrays.hashCode(this.dstIp) + StringHelpers.hashInt(this.srcPort, (Arrays.hashCode(this.srcIp) + (this.socket.hashCode() * 31)) * 31, 31)) * 31, 31), 31), 31), 31))) * 31);
    }

    public final String toString() {
        String srcIpText = Arrays.toString(this.srcIp);
        String dstIpText = Arrays.toString(this.dstIp);
        long mySeq = this.mySeqNum;
        long clientSeq = this.clientSeqNum;
        StringBuilder builder = new StringBuilder("TcpSession(socket=");
        builder.append(this.socket);
        builder.append(", srcIp=");
        builder.append(srcIpText);
        builder.append(", srcPort=");
        builder.append(this.srcPort);
        builder.append(", dstIp=");
        builder.append(dstIpText);
        builder.append(", dstPort=");
        builder.append(this.dstPort);
        builder.append(", mySeqNum=");
        builder.append(mySeq);
        StringHelpers.appendLongBetween(builder, ", clientSeqNum=", clientSeq, ", state=");
        return builder.append(this.state).append(", readJob=").append(this.readJob).append(", isMeshTraffic=").append(this.isMeshTraffic).append(")").toString();
    }
}
