/*
 * Lists the kinds of mesh events: peer, route, gateway, transport, link quality, encryption, lease
 * and test changes.
 */
package net.almelix.mesh.analytics

enum class EventType {
    PEER_JOINED,
    PEER_LEFT,
    ROUTE_CHANGED,
    GATEWAY_UP,
    GATEWAY_DOWN,
    TRANSPORT_UP,
    TRANSPORT_DOWN,
    LINK_QUALITY_CHANGE,
    ENCRYPTION_EVENT,
    DHCP_LEASE,
    TEST_RESULT
}
