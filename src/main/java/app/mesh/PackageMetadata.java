/*
 * Value type naming a file split into chunks. It holds the file's id, name, size, type, chunk
 * count, SHA-256 text, sender id and sender name, plus a createdAt stamp. All fields are final.
 * createdAt is not a constructor argument; it comes from the clock at construction, and equals and
 * hashCode include it.
 */
package app.mesh;

/**
 * Metadata describing a chunked file transfer.
 */
public final class PackageMetadata {
    public final String pkgId;
    public final String fileName;
    /**
     * Stored as given, with no range check here; zero or negative sizes are kept.
     */
    public final long fileSize;
    public final String fileType;
    /**
     * Also stored unchecked; nothing ties it to fileSize.
     */
    public final int totalChunks;
    public final String sha256;
    public final String senderId;
    public final String senderName;
    /**
     * Epoch milliseconds from System.currentTimeMillis, read when construction begins.
     */
    public final long createdAt;

    public PackageMetadata(String pkgId, String fileName, long fileSize, String fileType, int totalChunks, String sha256, String senderId, String senderName) {
        long now = java.lang.System.currentTimeMillis();
        // The six String arguments go through g6.j_2.f with their parameter names; fileSize and
        // totalChunks are not passed to it.
        g6.j_2.f(pkgId, "pkgId");
        g6.j_2.f(fileName, "fileName");
        g6.j_2.f(fileType, "fileType");
        g6.j_2.f(sha256, "sha256");
        g6.j_2.f(senderId, "senderId");
        g6.j_2.f(senderName, "senderName");
        this.pkgId = pkgId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.totalChunks = totalChunks;
        this.sha256 = sha256;
        this.senderId = senderId;
        this.senderName = senderName;
        this.createdAt = now;
        return;
    }

    public boolean equals(Object other) {
        boolean result = true;
        if (this != other) {
            if (other instanceof PackageMetadata) {
                PackageMetadata that = (PackageMetadata) other;
                if (g6.j_2.b(this.pkgId, that.pkgId)) {
                    if (g6.j_2.b(this.fileName, that.fileName)) {
                        if (this.fileSize == that.fileSize) {
                            if (g6.j_2.b(this.fileType, that.fileType)) {
                                if (this.totalChunks == that.totalChunks) {
                                    if (g6.j_2.b(this.sha256, that.sha256)) {
                                        if (g6.j_2.b(this.senderId, that.senderId)) {
                                            if (g6.j_2.b(this.senderName, that.senderName)) {
                                                // Because createdAt is part of equality, two
                                                // instances built from the same arguments in
                                                // different milliseconds are unequal.
                                                if (this.createdAt != that.createdAt) {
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
        // Folds the nine field hashes with multiplier 31, wrapping on int overflow.
        // Integer.hashCode(totalChunks) is totalChunks itself. Long.hashCode(v) is (int)(v ^ (v
        // >>> 32)), so a fileSize of 5 contributes 5, and a fileSize of 4294967296 contributes 1
        // because 4294967296 ^ 1 truncates to 1.
        return (((((((((((((((this.pkgId.hashCode() * 31) + this.fileName.hashCode()) * 31) + Long.hashCode(this.fileSize)) * 31) + this.fileType.hashCode()) * 31) + Integer.hashCode(this.totalChunks)) * 31) + this.sha256.hashCode()) * 31) + this.senderId.hashCode()) * 31) + this.senderName.hashCode()) * 31) + Long.hashCode(this.createdAt);
    }

    public String toString() {
        String id = this.pkgId;
        String name = this.fileName;
        long size = this.fileSize;
        String type = this.fileType;
        int chunks = this.totalChunks;
        String hash = this.sha256;
        String sender = this.senderId;
        String senderLabel = this.senderName;
        long created = this.createdAt;
        // Lists all nine fields in declaration order, for example "PackageMetadata(pkgId=p1,
        // fileName=a.txt, fileSize=5, ..., createdAt=...)".
        return new StringBuilder().append("PackageMetadata(pkgId=").append(id).append(", fileName=").append(name).append(", fileSize=").append(size).append(", fileType=").append(type).append(", totalChunks=").append(chunks).append(", sha256=").append(hash).append(", senderId=").append(sender).append(", senderName=").append(senderLabel).append(", createdAt=").append(created).append(")").toString();
    }
}
