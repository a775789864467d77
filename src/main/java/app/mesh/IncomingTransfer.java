/*
 * Holds the state of one inbound transfer while its chunks are collected. It keeps the
 * PackageMetadata it belongs to, a set of chunk entries seen, a concurrent map of chunk contents,
 * a TransferStatus and the time of the latest chunk. The two collections are created empty in
 * final fields. status and lastChunkTime are public and mutable, so other code updates them in
 * place.
 */
package app.mesh;

/**
 * Tracks an incoming file transfer reassembly.
 */
public final class IncomingTransfer {
    public final PackageMetadata metadata;
    /**
     * A LinkedHashSet keeps entries in insertion order and, unlike chunkData, is not synchronized.
     */
    public final java.util.Set receivedChunks;
    public final java.util.concurrent.ConcurrentHashMap chunkData;
    public TransferStatus status;
    public long lastChunkTime;

    public IncomingTransfer(PackageMetadata metadata) {
        TransferStatus initialStatus = TransferStatus.RECEIVING;
        java.util.Set chunks = new java.util.LinkedHashSet();
        java.util.concurrent.ConcurrentHashMap data = new java.util.concurrent.ConcurrentHashMap();
        // lastChunkTime starts as the creation time in epoch milliseconds, before any chunk
        // arrives.
        long now = java.lang.System.currentTimeMillis();
        this.metadata = metadata;
        this.receivedChunks = chunks;
        this.chunkData = data;
        this.status = initialStatus;
        this.lastChunkTime = now;
        return;
    }

    public boolean equals(Object other) {
        boolean result = true;
        if (this != other) {
            if (other instanceof IncomingTransfer) {
                IncomingTransfer that = (IncomingTransfer) other;
                // Fields are checked in declaration order and the first mismatch makes the result
                // false; status is compared by reference.
                if (g6.j_2.b(this.metadata, that.metadata)) {
                    if (g6.j_2.b(this.receivedChunks, that.receivedChunks)) {
                        if (g6.j_2.b(this.chunkData, that.chunkData)) {
                            if (this.status == that.status) {
                                if (this.lastChunkTime != that.lastChunkTime) {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public int hashCode() {
        // Depends on the mutable status, lastChunkTime and collection contents, so the hash of one
        // instance changes as the transfer progresses.
        return (((((((this.metadata.hashCode() * 31) + this.receivedChunks.hashCode()) * 31) + this.chunkData.hashCode()) * 31) + this.status.hashCode()) * 31) + Long.hashCode(this.lastChunkTime);
    }

    public String toString() {
        TransferStatus currentStatus = this.status;
        long lastTime = this.lastChunkTime;
        return new StringBuilder().append("IncomingTransfer(metadata=").append(this.metadata).append(", receivedChunks=").append(this.receivedChunks).append(", chunkData=").append(this.chunkData).append(", status=").append(currentStatus).append(", lastChunkTime=").append(lastTime).append(")").toString();
    }
}
