/*
 * Holds one node's routing state: routes keyed by destination id, last-seen times for direct
 * peers, the node's derived mesh address, its VLAN set and a cache of recently seen message
 * hashes. publishState pushes the route map and peer count to two flows, and removePeer calls it
 * after each removal. parseAnnouncement turns CHAZ-ROUTE announcement text into a
 * RouteAnnouncement or null. start launches a background task on the table's own scope.
 */
package app.router;

import android.util.Log;

import app.mesh.MeshSupplier;

import app.settings.ChazConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import m6.m_2;

import n6.c0_2;
import n6.j1_2;
import n6.k1_2;

import q6.n_2;
import q6.o_2;

import r9.x;

import t5.r_2;
import t5.t_2;

import u3.kc;

/**
 * Keeps the mesh routing table, direct peer state and the duplicate-message cache.
 */
public final class PeerTable {
    public final String nodeId;
    public final String displayName;
    public final ChazConfig config;

    /**
     * Maps destination id to RouteInfo; getPeer reads it and publishState publishes it.
     */
    public final ConcurrentHashMap peers;
    /**
     * Keyed by peer id; peerCountFlow reports its size, not the route count.
     */
    public final ConcurrentHashMap peerLastSeen;
    public final n_2 routesFlow;
    public final n_2 peerCountFlow;
    public String meshIp;
    public final Set vlanMemberships;

    public final s6.e_2 scope;
    public j1_2 evalJob;

    public boolean running;
    public MeshSupplier listener;
    /**
     * Maps message hash to first-seen time in milliseconds; only isDuplicate changes it.
     */
    public final ConcurrentHashMap seenMessages;

    public PeerTable(String nodeId, String displayName, ChazConfig config) {
        g6.j_2.f(config, "config");
        this.nodeId = nodeId;
        this.displayName = displayName;
        this.config = config;
        this.peers = new ConcurrentHashMap();
        this.peerLastSeen = new ConcurrentHashMap();
        this.meshIp = "";
        Integer[] initialVlans = {1};
        LinkedHashSet vlans = new LinkedHashSet(t_2.a(1));
        vlans.add(initialVlans[0]);
        this.vlanMemberships = vlans;
        this.routesFlow = o_2.a(r_2.c);
        this.peerCountFlow = o_2.a(0);
        u6.d_2 dispatcher = c0_2.a;
        k1_2 jobController = new k1_2();
        this.scope = n6.w_2.a(kc.b(dispatcher, jobController));
        this.seenMessages = new ConcurrentHashMap();
        // The host part of the mesh IP comes from the node id hash, kept from 2 to 254.
        int hostByte = nodeId.hashCode() & 255;
        // hostByte 0 becomes 2 and 1 becomes 3, while 255 is capped to 254, so 0 and 2 give the
        // same host, and so do 1 and 3.
        int host = hostByte < 2 ? hostByte + 2 : Math.min(hostByte, 254);
        this.meshIp = config.getMeshSubnetPrefix() + "." + host;
        Log.i("CHAZ-Router", "MeshRouter initialized: nodeId=" + nodeId + ", meshIp=" + this.meshIp);
    }

    public static RouteAnnouncement parseAnnouncement(byte[] data) {
        g6.j_2.f(data, "data");
        try {
            String text = new String(data, m6.a_2.a);
            // Text without the CHAZ-ROUTE| marker yields null rather than an exception.
            if (!m6.o_2.m(text, "CHAZ-ROUTE|", false)) {
                return null;
            }
            List parts = m6.g_2.E(text, new String[]{"|"}, 0, 6);
            // The marker plus id, name, ip and gateway flag are required; parts from index 5
            // onward are optional tagged fields.
            if (parts.size() < 5) {
                return null;
            }
            String sourceId = (String) parts.get(1);
            String sourceName = (String) parts.get(2);
            String sourceIp = (String) parts.get(3);
            boolean isGateway = g6.j_2.b(parts.get(4), "1");
            ArrayList routes = new ArrayList();
            int size = parts.size();
            String e2ePublicKey = "";
            double latitude = 0.0;
            float gpsAccuracy = 0.0f;
            double longitude = 0.0;
            // Tagged fields are read in order, so a later L: or E: field overwrites an earlier
            // one, while each well-formed R: field adds a route.
            for (int i = 5; i < size; i++) {
                String field = (String) parts.get(i);
                if (m6.o_2.m(field, "L:", false)) {
                    List location = m6.g_2.E(m6.g_2.A(field, "L:"), new String[]{","}, 0, 6);
                    // A location with fewer than three values is skipped entirely; a value that
                    // yields no number becomes 0.
                    if (location.size() >= 3) {
                        Double parsedLatitude = m_2.c((String) location.get(0));
                        latitude = parsedLatitude != null ? parsedLatitude.doubleValue() : 0.0d;
                        Double parsedLongitude = m_2.c((String) location.get(1));
                        longitude = parsedLongitude != null ? parsedLongitude.doubleValue() : 0.0d;
                        Float parsedAccuracy = m_2.d((String) location.get(2));
                        gpsAccuracy = parsedAccuracy != null ? parsedAccuracy.floatValue() : 0.0f;
                    }
                } else if (m6.o_2.m(field, "E:", false)) {
                    e2ePublicKey = m6.g_2.A(field, "E:");
                } else if (m6.o_2.m(field, "R:", false)) {
                    List route = m6.g_2.E(m6.g_2.A(field, "R:"), new String[]{","}, 0, 6);
                    // Route values are id, name, ip, hopCount, quality, gateway flag and an
                    // optional seventh value of ';'-separated VLAN ids; a route with fewer than
                    // six values is dropped, and VLAN tokens that yield no Integer are skipped.
                    if (route.size() >= 6) {
                        Set vlans;
                        if (route.size() >= 7 && ((CharSequence) route.get(6)).length() > 0) {
                            Iterable vlanTokens = (Iterable) m6.g_2.E((CharSequence) route.get(6), new String[]{";"}, 0, 6);
                            ArrayList vlanIds = new ArrayList();
                            for (String token : (Iterable<String>) vlanTokens) {
                                Integer vlanId = m6.n_2.e(token);
                                if (vlanId != null) {
                                    vlanIds.add(vlanId);
                                }
                            }
                            vlans = t5.i.K(vlanIds);
                        } else {
                            vlans = t5.w_2.c(1);
                        }
                        String destinationId = (String) route.get(0);
                        String destinationName = (String) route.get(1);
                        String destinationIp = (String) route.get(2);
                        Integer parsedHopCount = m6.n_2.e((String) route.get(3));
                        int hopCount = parsedHopCount != null ? parsedHopCount.intValue() : 1;
                        Float parsedQuality = m_2.d((String) route.get(4));
                        routes.add(new AnnouncedRoute(destinationId, destinationName, destinationIp, hopCount, parsedQuality != null ? parsedQuality.floatValue() : 0.0f, g6.j_2.b(route.get(5), "1"), vlans));
                    }
                }
            }
            // The trailing 32 sets none of the mask bits 64, 128, 256 or 512, so the parsed
            // location and key are kept, and the timestamp is the time of parsing.
            return new RouteAnnouncement(sourceId, sourceName, sourceIp, routes, isGateway, latitude, longitude, gpsAccuracy, e2ePublicKey, 32);
        } catch (Exception error) {
            x.t("Failed to deserialize announcement: ", error.getMessage(), "CHAZ-Router");
            return null;
        }
    }

    public final RouteInfo getPeer(String destinationId) {
        g6.j_2.f(destinationId, "destinationId");
        return (RouteInfo) this.peers.get(destinationId);
    }

    public final boolean isDuplicate(String msgHash) {
        g6.j_2.f(msgHash, "msgHash");
        long now = System.currentTimeMillis();
        ConcurrentHashMap seen = this.seenMessages;
        // Entries older than 60 s are pruned only once the cache holds more than 400, so up to 400
        // hashes can stay regardless of age.
        if (seen.size() > 400) {
            Collection entries = seen.entrySet();
            ExpiryFilter expiryFilter = new ExpiryFilter(now);
            entries.removeIf(new FunctionPredicate(expiryFilter, 1));
        }
        // putIfAbsent records the first sighting atomically and keeps its time; a repeat returns
        // true without refreshing it, so a hash seen at 0 s and again at 59 s can be pruned from
        // 60 s on.
        return seen.putIfAbsent(msgHash, Long.valueOf(now)) != null;
    }

    public final void removePeer(String peerId) {
        g6.j_2.f(peerId, "peerId");
        this.peerLastSeen.remove(peerId);
        ConcurrentHashMap routes = this.peers;
        routes.remove(peerId);
        Collection entries = routes.entrySet();
        PeerSelector peerSelector = new PeerSelector(peerId, 0);
        // Besides the peer's own entry, every route whose next hop is this peer is removed.
        entries.removeIf(new FunctionPredicate(peerSelector, 0));
        publishState();
        Log.i("CHAZ-Router", "Peer removed: ".concat(peerId));
    }

    public final void setListener(MeshSupplier listener) {
        this.listener = listener;
    }

    public final void setVlanMemberships(Set vlanIds) {
        this.vlanMemberships.clear();
        this.vlanMemberships.addAll(vlanIds);
        Log.i("CHAZ-Router", "VLAN memberships updated: " + t5.i.A(this.vlanMemberships));
    }

    public final void start() {
        MeshBackgroundTask meshBackgroundTask = new MeshBackgroundTask(this, null, 0);
        // The returned job is kept in evalJob; calling start again replaces that reference.
        this.evalJob = n6.w_2.m(this.scope, null, meshBackgroundTask, 3);
        ChazConfig chazConfig = this.config;
        Log.i("CHAZ-Router", "Router started with " + chazConfig.getRouteEvalIntervalMs() + "ms eval interval (profile: " + chazConfig.powerProfile + ")");
    }

    public final void publishState() {
        Map routesSnapshot = t_2.e(this.peers);
        this.routesFlow.b(routesSnapshot);
        // The count comes from peerLastSeen, so destinations reached through other nodes do not
        // raise it.
        this.peerCountFlow.b(Integer.valueOf(this.peerLastSeen.size()));
    }
}
