// Stand-in for NeoForge's AttachmentType: a kind of data attachment, with the
// codec it is saved with and the handler it is synced with.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class AttachmentType<T> {

    private final @Nullable MapCodec<T> codec;
    private final @Nullable AttachmentSyncHandler<T> syncHandler;

    private AttachmentType(Builder<T> builder) {
        this.codec = builder.codec;
        this.syncHandler = builder.syncHandler;
    }

    /** Values are only ever read where set, so the default is not kept. */
    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>();
    }

    /** The codec the attachment is saved with, or null when it is not saved. */
    public @Nullable MapCodec<T> codec() {
        return codec;
    }

    /** The handler the attachment is synced to clients with, or null when it is not synced. */
    public @Nullable AttachmentSyncHandler<T> syncHandler() {
        return syncHandler;
    }

    public static final class Builder<T> {

        private @Nullable MapCodec<T> codec;
        private @Nullable AttachmentSyncHandler<T> syncHandler;

        public Builder<T> serialize(MapCodec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> sync(AttachmentSyncHandler<T> handler) {
            this.syncHandler = handler;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
