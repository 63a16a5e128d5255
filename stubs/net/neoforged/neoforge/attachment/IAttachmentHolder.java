// Stand-in for NeoForge's IAttachmentHolder: an object (e.g. a chunk) carrying data attachments.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {
}
