// Stand-in for NeoForge's AttachmentHolder: the map behind an IAttachmentHolder, for holders such as
// chunks to extend.
package net.neoforged.neoforge.attachment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Unlike NeoForge, this stub lacks getData, which would store and return the type's default; here
 * an unset type just reads as null.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {

    private final Map<AttachmentType<?>, Object> attachments = new ConcurrentHashMap<>();

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachments.get(type);
    }
}
