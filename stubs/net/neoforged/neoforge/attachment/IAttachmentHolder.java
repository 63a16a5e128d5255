// Stand-in for NeoForge's IAttachmentHolder: an object (e.g. a chunk) carrying data attachments.
package net.neoforged.neoforge.attachment;

import org.jspecify.annotations.Nullable;

public interface IAttachmentHolder {

    boolean hasData(AttachmentType<?> type);

    /** Sets the value and returns the previous one, or null. */
    <T> @Nullable T setData(AttachmentType<T> type, T data);

    /** Removes the value and returns it, or null. */
    <T> @Nullable T removeData(AttachmentType<T> type);

    /** The value, or null where none is set (no default is created). */
    <T> @Nullable T getExistingDataOrNull(AttachmentType<T> type);
}
