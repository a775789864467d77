package app.mesh;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import app.base.Unit;
import app.checks.NullChecks;
import app.common.CommonHelpers;
import app.continuation.Continuation;
import app.coroutines.CoroutineScope;
import app.coroutines.Coroutines;
import app.coroutines.Deferred;
import app.coroutines.Job;
import app.functions.TwoArgFunction;
import app.lambdas.SuspendBlock;
import app.results.ResultUtils;
import app.suspension.CoroutineSingletons;

import net.almelix.mesh.service.ChazVpnService;

public final class UdpForwardCoroutine extends SuspendBlock implements TwoArgFunction {

    public final int variant;
    public final ChazVpnService vpnService;
    public final String key;
    public final byte[] payload;
    public final byte[] header;
    public final int srcPort;
    public final byte[] template;
    public final int flags;
    public Object scope;

    public UdpForwardCoroutine(ChazVpnService vpnService, String key, byte[] payload, byte[] header, int srcPort, byte[] template, int flags, Continuation continuation, int variant) {
        super(2, continuation);
        this.variant = variant;
        this.vpnService = vpnService;
        this.key = key;
        this.payload = payload;
        this.header = header;
        this.srcPort = srcPort;
        this.template = template;
        this.flags = flags;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (this.variant) {
            case 0:
                UdpForwardCoroutine udpForwardCoroutine = new UdpForwardCoroutine(this.vpnService, this.key, this.payload, this.header, this.srcPort, this.template, this.flags, continuation, 0);
                udpForwardCoroutine.scope = value;
                return udpForwardCoroutine;
            default:
                UdpForwardCoroutine meshForwardCoroutine = new UdpForwardCoroutine(this.vpnService, this.key, this.payload, this.header, this.srcPort, this.template, this.flags, continuation, 1);
                meshForwardCoroutine.scope = value;
                return meshForwardCoroutine;
        }
    }

    @Override
    public final Object invoke(Object scopeValue, Object continuation) {
        switch (this.variant) {
            case 0:
                UdpForwardCoroutine udpForwardCoroutine = (UdpForwardCoroutine) create((CoroutineScope) scopeValue, (Continuation) continuation);
                Unit unit = Unit.INSTANCE;
                udpForwardCoroutine.invokeSuspend(unit);
                return unit;
            default:
                UdpForwardCoroutine meshForwardCoroutine = (UdpForwardCoroutine) create((CoroutineScope) scopeValue, (Continuation) continuation);
                Unit meshUnit = Unit.INSTANCE;
                meshForwardCoroutine.invokeSuspend(meshUnit);
                return meshUnit;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.variant) {
            case 0: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(result);
                CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                try {
                    ChazVpnService chazVpnService = this.vpnService;
                    ConcurrentHashMap sessions = chazVpnService.udpSessions;
                    String sessionKey = this.key;
                    byte[] data = this.payload;
                    byte[] sourceIp = this.template;
                    int sourcePort = this.flags;
                    byte[] destIp = this.header;
                    int destPort = this.srcPort;
                    Object existing = sessions.get(sessionKey);
                    if (existing == null) {
                        DatagramSocket datagramSocket = new DatagramSocket();
                        chazVpnService.protect(datagramSocket);
                        datagramSocket.setSoTimeout(15000);
                        CoroutineScope serviceScope = chazVpnService.scope;
                        Job readJob = Coroutines.launch(serviceScope, null, new UdpSendCoroutine(chazVpnService, sessionKey, datagramSocket, sourceIp, sourcePort, null, 0), 3);
                        byte[] sourceIpCopy = Arrays.copyOf(sourceIp, sourceIp.length);
                        NullChecks.checkNotNullExpressionValue(sourceIpCopy, "copyOf(...)");
                        byte[] destIpCopy = Arrays.copyOf(destIp, destIp.length);
                        NullChecks.checkNotNullExpressionValue(destIpCopy, "copyOf(...)");
                        UdpSession udpSession = new UdpSession(datagramSocket, sourceIpCopy, sourcePort, destIpCopy, destPort, readJob);
                        existing = sessions.putIfAbsent(sessionKey, udpSession);
                        if (existing == null) {
                            existing = udpSession;
                        }
                    }
                    UdpSession session = (UdpSession) existing;
                    session.lastActivity = System.currentTimeMillis();
                    // Relay frame: 4-byte destination address, 2-byte big-endian port, then the payload.
                    byte[] frame = new byte[data.length + 6];
                    System.arraycopy(destIp, 0, frame, 0, 4);
                    frame[4] = (byte) ((destPort >> 8) & 255);
                    frame[5] = (byte) (destPort & 255);
                    System.arraycopy(data, 0, frame, 6, data.length);
                    DatagramPacket datagramPacket = new DatagramPacket(frame, frame.length, InetAddress.getByName(chazVpnService.gatewayIp), 19762);
                    session.socket.send(datagramPacket);
                    chazVpnService.tunBytesWritten += (long) data.length;
                    boolean running = ChazVpnService.isRunning;
                    ChazVpnService.totalRelayedBytes = chazVpnService.tunBytesWritten;
                } catch (Exception e) {
                    CommonHelpers.logWarning("UDP forward failed for ", this.key, ": ", e.getMessage(), "CHAZ-VPN");
                    UdpSession removed = (UdpSession) this.vpnService.udpSessions.remove(this.key);
                    if (removed != null) {
                        Deferred job = removed.readJob;
                        if (job != null) {
                            job.cancel(null);
                        }
                        try {
                            removed.socket.close();
                        } catch (Throwable th) {
                            ResultUtils.createFailure(th);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultUtils.throwOnFailure(result);
                CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                try {
                    ChazVpnService chazVpnService = this.vpnService;
                    ConcurrentHashMap sessions = chazVpnService.udpSessions;
                    String sessionKey = this.key;
                    byte[] data = this.payload;
                    byte[] sourceIp = this.template;
                    int sourcePort = this.flags;
                    byte[] destIp = this.header;
                    int destPort = this.srcPort;
                    Object existing = sessions.get(sessionKey);
                    if (existing == null) {
                        DatagramSocket datagramSocket = new DatagramSocket();
                        chazVpnService.protect(datagramSocket);
                        datagramSocket.setSoTimeout(10000);
                        Job readJob = Coroutines.launch(chazVpnService.scope, null, new UdpSendCoroutine(chazVpnService, sessionKey, datagramSocket, sourceIp, sourcePort, null, 1), 3);
                        byte[] sourceIpCopy = Arrays.copyOf(sourceIp, sourceIp.length);
                        NullChecks.checkNotNullExpressionValue(sourceIpCopy, "copyOf(...)");
                        byte[] destIpCopy = Arrays.copyOf(destIp, destIp.length);
                        NullChecks.checkNotNullExpressionValue(destIpCopy, "copyOf(...)");
                        UdpSession udpSession = new UdpSession(datagramSocket, sourceIpCopy, sourcePort, destIpCopy, destPort, readJob);
                        existing = sessions.putIfAbsent(sessionKey, udpSession);
                        if (existing == null) {
                            existing = udpSession;
                        }
                    }
                    UdpSession session = (UdpSession) existing;
                    session.lastActivity = System.currentTimeMillis();
                    byte[] frame = new byte[data.length + 6];
                    System.arraycopy(destIp, 0, frame, 0, 4);
                    frame[4] = (byte) ((destPort >> 8) & 255);
                    frame[5] = (byte) (destPort & 255);
                    System.arraycopy(data, 0, frame, 6, data.length);
                    DatagramPacket datagramPacket = new DatagramPacket(frame, frame.length, InetAddress.getByName(chazVpnService.gatewayIp), 19762);
                    session.socket.send(datagramPacket);
                    chazVpnService.tunBytesWritten += (long) data.length;
                    boolean running = ChazVpnService.isRunning;
                    ChazVpnService.totalRelayedBytes = chazVpnService.tunBytesWritten;
                } catch (Exception e) {
                    CommonHelpers.logWarning("Mesh UDP forward failed for ", this.key, ": ", e.getMessage(), "CHAZ-VPN");
                    UdpSession removed = (UdpSession) this.vpnService.udpSessions.remove(this.key);
                    if (removed != null) {
                        Deferred job = removed.readJob;
                        if (job != null) {
                            job.cancel(null);
                        }
                        try {
                            removed.socket.close();
                        } catch (Throwable th) {
                            ResultUtils.createFailure(th);
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
