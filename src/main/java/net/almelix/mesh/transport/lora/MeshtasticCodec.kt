package net.almelix.mesh.transport.lora

import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Minimal Meshtastic protobuf codec for the subset of messages we need:
 * - ToRadio: sending text/data packets
 * - FromRadio: receiving mesh packets
 */
object MeshtasticCodec {

    private const val TAG = "CHAZ-LoRa-Codec"

    // Meshtastic framing magic bytes
    private const val FRAME_MAGIC_1: Byte = 0x94.toByte()
    private const val FRAME_MAGIC_2: Byte = 0xC3.toByte()

    // Broadcast address (all nodes)
    const val BROADCAST_ADDR = 0xFFFFFFFFL

    /** Max payload size for Meshtastic LoRa */
    const val MAX_PAYLOAD_SIZE = 230

    // Portnum constants
    const val PORTNUM_TEXT_MESSAGE = 1
    const val PORTNUM_POSITION = 3
    const val PORTNUM_NODEINFO = 4
    const val PORTNUM_TELEMETRY = 67
    const val PORTNUM_PRIVATE_APP = 256  // For CHAZ custom data

    /**
     * Decoded mesh packet from the radio
     */

    data class DecodedPacket(
        val from: Long,       // Sender node ID
        val to: Long,         // Target node ID (0xFFFFFFFF = broadcast)
        val payload: ByteArray?,
        val portnum: Int,
        val snr: Float,       // Signal-to-noise ratio
        val rssi: Int,        // Received signal strength
        val hopLimit: Int,    // Hops remaining
        val requestId: Long = 0,
        val longName: String = ""  // For nodeinfo responses
    ) {
        /**
         * Equality uses only from, to and portnum. Packets that differ in payload or signal values
         * compare equal, and hashCode uses the same three fields.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DecodedPacket) return false
            return from == other.from && to == other.to && portnum == other.portnum
        }

        override fun hashCode(): Int {
            var result = from.hashCode()
            result = 31 * result + to.hashCode()
            result = 31 * result + portnum
            return result
        }
    }

    // === Minimal Protobuf Encoding ===

    /**
     * Encode a ToRadio message containing a MeshPacket with binary data.
     */
    fun encodeToRadio(to: Long, payload: ByteArray, wantAck: Boolean = true): ByteArray {
        // Build the Data message (field 4 of MeshPacket)
        val dataBytes = ByteArrayOutputStream().apply {
            writeProtobufVarint(1, PORTNUM_PRIVATE_APP)  // portnum
            writeProtobufBytes(2, payload)               // payload
        }.toByteArray()

        // Build the MeshPacket
        val meshPacketBytes = ByteArrayOutputStream().apply {
            // toInt keeps the low 32 bits, so BROADCAST_ADDR is written as FF FF FF FF.
            writeProtobufFixed32(2, to.toInt())          // to (field 2, fixed32) - use int for broadcast
            writeProtobufBytes(4, dataBytes)             // decoded (field 4)
            if (wantAck) {
                // Fields may appear in any order on the wire, so want_ack coming before hop_limit
                // is fine.
                writeProtobufVarint(10, 1)               // want_ack (field 10)
            }
            writeProtobufVarint(9, 3)                    // hop_limit (field 9)
        }.toByteArray()

        // Build ToRadio wrapper (field 1 = packet)
        val toRadioBytes = ByteArrayOutputStream().apply {
            writeProtobufBytes(1, meshPacketBytes)       // packet
        }.toByteArray()

        // Frame it with magic bytes and length
        return framePacket(toRadioBytes)
    }

    /**
     * Encode a heartbeat message.
     */
    fun encodeHeartbeat(): ByteArray {
        // An empty message is encoded as a tag followed by length 0: 0x3A 0x00, framed as 94 C3 00
        // 02 3A 00.
        val toRadioBytes = ByteArrayOutputStream().apply {
            // heartbeat is field 7 of ToRadio, it's an empty message
            writeProtobufBytes(7, ByteArray(0))
        }.toByteArray()
        return framePacket(toRadioBytes)
    }

    /**
     * Encode a want_config request to get real nodeinfo.
     */
    fun encodeNodeInfoRequest(): ByteArray {
        // Use a unique config ID based on timestamp
        val requestId = (System.currentTimeMillis() and 0xFFFF).toInt() or 1
        
        // The ID comes from the low 16 bits with bit 0 set, so it is odd and in the range
        // 1..65535, never 0.
        val toRadioBytes = ByteArrayOutputStream().apply {
            // want_config_id is field 3 of ToRadio (varint)
            writeProtobufVarint(3, requestId)
        }.toByteArray()
        return framePacket(toRadioBytes)
    }

    /**
     * Frame a protobuf payload for serial/BLE transport.
     */
    fun framePacket(protobuf: ByteArray): ByteArray {
        val len = protobuf.size
        // The length is big-endian, high byte first. For example, 300 gives 0x01 0x2C.
        return byteArrayOf(
            FRAME_MAGIC_1, FRAME_MAGIC_2,
            ((len shr 8) and 0xFF).toByte(),
            (len and 0xFF).toByte()
        ) + protobuf
    }

    // === Minimal Protobuf Decoding ===

    /**
     * Decode a FromRadio message into a MeshPacket.
     * Returns null if not a mesh packet or decode fails.
     */
    fun decodeFromRadio(protobuf: ByteArray): DecodedPacket? {
        return try {
            val fields = parseProtobuf(protobuf)
            
            // Field 2 = packet (MeshPacket)
            val packetBytes = fields[2]
            // A MeshPacket takes precedence over a NodeInfo if both are present.
            if (packetBytes != null) {
                decodeMeshPacket(packetBytes)
            } else {
                // Field 4 = nodeinfo (NodeInfo)
                val nodeInfoBytes = fields[4]
                if (nodeInfoBytes != null) {
                    decodeNodeInfo(nodeInfoBytes)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.v(TAG, "Failed to decode FromRadio: ${e.message}")
            null
        }
    }

    private fun decodeMeshPacket(bytes: ByteArray): DecodedPacket {
        val fields = parseProtobuf(bytes)
        
        // The sender and target are masked to unsigned 32-bit values, so a broadcast target read
        // as -1 becomes 0xFFFFFFFF.
        val from = getVarintField(fields, 1).toLong() and 0xFFFFFFFFL
        val to = getVarintField(fields, 2).toLong() and 0xFFFFFFFFL
        // When the field is missing this defaults to 3, the same hop limit used when encoding.
        val hopLimit = getVarintField(fields, 9, 3)
        val snrRaw = getFixed32Field(fields, 8)
        // A missing field gives bits 0, which reads as 0.0f.
        val snr = Float.fromBits(snrRaw)
        val rssi = getVarintField(fields, 12)
        
        // Field 4 = decoded (Data message)
        var portnum = 0
        var payload: ByteArray? = null
        val decodedBytes = fields[4]
        if (decodedBytes != null) {
            val dataFields = parseProtobuf(decodedBytes)
            portnum = getVarintField(dataFields, 1)
            payload = dataFields[2]
        }

        return DecodedPacket(from, to, payload, portnum, snr, rssi, hopLimit)
    }

    private fun decodeNodeInfo(bytes: ByteArray): DecodedPacket? {
        val fields = parseProtobuf(bytes)
        val fromNum = getVarintField(fields, 1).toLong() and 0xFFFFFFFFL
        // Field 2 is user (User message with longName in field 2)
        var longName = ""
        val userBytes = fields[2] ?: return null
        val userFields = parseProtobuf(userBytes)
        val nameBytes = userFields[2]
        if (nameBytes != null) {
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
            longName = String(nameBytes)
        }
        // The target and signal fields are placeholders here. PORTNUM_NODEINFO marks the packet as
        // a name update.
        return DecodedPacket(fromNum, 0, null, PORTNUM_NODEINFO, 0f, 0, 0, longName = longName)
    }

    /**
     * Deframe incoming serial/BLE bytes into individual protobuf payloads.
     * Handles the Meshtastic framing format: [0x94, 0xC3, len_hi, len_lo, payload...]
     * Also gives where the last whole frame ends (0 for none): what follows may be a frame still arriving.
     */
    fun deframe(stream: ByteArray): Pair<List<ByteArray>, Int> {
        val result = mutableListOf<ByteArray>()
        var i = 0
        var end = 0
        // The loop needs all 4 header bytes, so i + 3 must be inside the stream.
        while (i < stream.size - 3) {
            if (stream[i] == FRAME_MAGIC_1 && stream[i + 1] == FRAME_MAGIC_2) {
                val len = ((stream[i + 2].toInt() and 0xFF) shl 8) or (stream[i + 3].toInt() and 0xFF)
                // Zero-length frames and frames not yet fully received are skipped one byte at a
                // time, so a magic pair inside partial data can also be tried. Only a whole frame
                // moves end.
                if (len > 0 && i + 4 + len <= stream.size) {
                    result.add(stream.copyOfRange(i + 4, i + 4 + len))
                    i += 4 + len
                    // For example, a 10-byte stream holding one frame of length 3 (7 bytes) gives
                    // end = 7, and the trailing 3 bytes are left for the next call.
                    end = i
                } else {
                    i++
                }
            } else {
                i++
            }
        }
        return result to end
    }

    // === Protobuf Wire Format Helpers ===

    private fun parseProtobuf(data: ByteArray): Map<Int, ByteArray> {
        val result = mutableMapOf<Int, ByteArray>()
        var pos = 0
        while (pos < data.size) {
            val (tag, newPos) = readVarint(data, pos)
            pos = newPos
            val fieldNumber = tag shr 3
            val wireType = tag and 0x07

            when (wireType) {
                0 -> { // Varint
                    val (value, p) = readVarint(data, pos)
                    pos = p
                    // Varints are stored as 4 little-endian bytes, the same layout as a fixed32
                    // field, so getVarintField and getFixed32Field can read either kind. A
                    // repeated field number keeps only its last value.
                    result[fieldNumber] = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
                }
                1 -> { // 64-bit
                    if (pos + 8 <= data.size) {
                        result[fieldNumber] = data.copyOfRange(pos, pos + 8)
                        pos += 8
                    } else break
                }
                2 -> { // Length-delimited
                    val (len, p) = readVarint(data, pos)
                    pos = p
                    // A truncated field stops the parse, and the fields read before it are still
                    // returned.
                    if (pos + len <= data.size) {
                        result[fieldNumber] = data.copyOfRange(pos, pos + len)
                        pos += len
                    } else break
                }
                5 -> { // 32-bit
                    if (pos + 4 <= data.size) {
                        result[fieldNumber] = data.copyOfRange(pos, pos + 4)
                        pos += 4
                    } else break
                }
                else -> break // Unknown wire type
            }
        }
        return result
    }

    private fun getVarintField(fields: Map<Int, ByteArray>, field: Int, default: Int = 0): Int {
        val bytes = fields[field] ?: return default
        // An 8-byte field from wire type 1 passes this check, and only its low 4 bytes are read.
        return if (bytes.size >= 4) {
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
        } else default
    }

    private fun getFixed32Field(fields: Map<Int, ByteArray>, field: Int): Int {
        val bytes = fields[field] ?: return 0
        return if (bytes.size >= 4) {
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
        } else 0
    }

    private fun readVarint(data: ByteArray, start: Int): Pair<Int, Int> {
        var result = 0
        var shift = 0
        var pos = start
        while (pos < data.size) {
            val b = data[pos].toInt() and 0xFF
            // Only the first 32 bits are kept because an Int shift of 32 or more would wrap around
            // and corrupt the low bits.
            if (shift < 32) result = result or ((b and 0x7F) shl shift) // a negative int32 takes 10 bytes; its high bits are dropped
            pos++
            if (b and 0x80 == 0) break
            shift += 7
            // Reading stops after at most 10 bytes: shift goes 0, 7, … 63, then 70 ends the loop.
            if (shift > 63) break // overflow protection
        }
        return Pair(result, pos)
    }

    private fun ByteArrayOutputStream.writeProtobufVarint(field: Int, value: Int) {
        writeRawVarint((field shl 3) or 0) // wire type 0
        writeRawVarint(value)
    }

    private fun ByteArrayOutputStream.writeProtobufFixed32(field: Int, value: Int) {
        writeRawVarint((field shl 3) or 5) // wire type 5
        write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array())
    }

    private fun ByteArrayOutputStream.writeProtobufBytes(field: Int, value: ByteArray) {
        writeRawVarint((field shl 3) or 2) // wire type 2
        writeRawVarint(value.size)
        write(value)
    }

    private fun ByteArrayOutputStream.writeRawVarint(value: Int) {
        var v = value
        // Using ushr means negative values terminate after 5 bytes. For example, 300 encodes as
        // 0xAC 0x02.
        while (v and 0x7F.inv() != 0) {
            write((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        write(v and 0x7F)
    }
}
