package net.almelix.mesh.transport.lora

/**
 * A Meshtastic radio link (USB serial now) that carries raw ToRadio/FromRadio bytes.
 */
interface LoRaRadioInterface {
    suspend fun connect(): Boolean
    suspend fun disconnect()
    fun isConnected(): Boolean
    suspend fun send(data: ByteArray): Boolean
    fun setOnDataReceived(callback: (ByteArray) -> Unit)
    fun getConnectionType(): String
    fun getDeviceName(): String
}
