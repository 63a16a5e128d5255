// Stand-in for NeoForge's AttachmentSyncHandler: writes an attachment for the client and reads it
// back there.
package net.neoforged.neoforge.attachment;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jspecify.annotations.Nullable;

public interface AttachmentSyncHandler<T> {

    void write(RegistryFriendlyByteBuf buffer, T attachment, boolean initialSync);

    /** Returns the value to set on the holder. */
    @Nullable T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buffer, @Nullable T previousValue);
}
