package net.almelix.mesh.transport

/**
 * The links a node can reach its peers over. Lower [priority] is preferred.
 */
enum class TransportType(val displayName: String, val priority: Int) {
    LAN("LAN", 2),
    WIFI_DIRECT("WiFi Direct", 3),
    BLUETOOTH("Bluetooth", 5),
    BLE("BLE", 6),
    USB_ETHERNET("USB Ethernet", 1),
    CELL_D2D("Cell D2D", 4),
    CELLULAR("Cellular", 7),
    CLOUD_RELAY("Cloud Relay", 8),
    LORA("LoRa", 9)
}
