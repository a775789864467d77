/*
 * Callbacks for peer events: connect and disconnect report the transport used, while update
 * reports a phone number instead.
 */
package app.mesh;

import net.almelix.mesh.transport.TransportType;

public interface PeerEventListener {
    void onPeerConnected(String peerId, String peerName, TransportType transport);
    void onPeerDisconnected(String peerId, String peerName, TransportType transport);
    void onPeerUpdated(String peerId, String peerName, String phoneNumber);
}
