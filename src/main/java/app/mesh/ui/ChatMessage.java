/*
 * Immutable value for one chat message, carrying role, text, creation time, a streaming flag and a
 * string id. equals and hashCode both cover all five fields, so two messages match only when their
 * id and timestamp match as well.
 */
package app.mesh.ui;

import java.util.UUID;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ChatMessage {

    public final String role;

    public final String content;

    public final long timestamp;
    public final boolean isStreaming;
    public final String id;

    /**
     * All three strings are checked non-null up front; a null role, content or id throws before
     * any field is set.
     */
    public ChatMessage(long timestamp, String role, String content, String id, boolean isStreaming) {
        Intrinsics.checkNotNullParameter(role, "role");
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(id, "id");
        this.role = role;
        this.content = content;
        this.timestamp = timestamp;
        this.isStreaming = isStreaming;
        this.id = id;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatMessage)) {
            return false;
        }
        ChatMessage chatMessage = (ChatMessage) obj;
        if (!Intrinsics.areEqual(this.role, chatMessage.role)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.content, chatMessage.content)) {
            return false;
        }
        if (this.timestamp != chatMessage.timestamp) {
            return false;
        }
        if (this.isStreaming != chatMessage.isStreaming) {
            return false;
        }
        return Intrinsics.areEqual(this.id, chatMessage.id);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.role, this.content, this.timestamp, this.isStreaming, this.id);
    }

    @Override
    public final String toString() {
        // Prints every field, content included, under the label AiChatMessage as it stands.
        return new StringBuilder("AiChatMessage(role=").append(this.role).append(", content=").append(this.content).append(", timestamp=")
                .append(this.timestamp).append(", isStreaming=").append(this.isStreaming).append(", id=").append(this.id)
                .append(")").toString();
    }

    // Bit 8 of the defaults mask leaves isStreaming false.
    public ChatMessage(String role, String content, int defaults) {
        // Example: defaults 0 gives a streaming message and defaults 8 a finished one; each call
        // stamps the current time and a fresh random UUID, so two messages with equal text still
        // differ under equals.
        this(System.currentTimeMillis(), role, content, UUID.randomUUID().toString(), (defaults & 8) == 0);
    }
}
