// Stand-in for Minecraft's ChunkLoadCounter: counts the chunks that the tickets added inside track ask
// for, and how many of them are loaded.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

public final class ChunkLoadCounter {

    private final LongLinkedOpenHashSet asked = new LongLinkedOpenHashSet();
    private @Nullable ServerChunkCache chunks;

    /** Runs the ticket changes and remembers every chunk they ask for. */
    public void track(ServerLevel level, Runnable addTickets) {
        chunks = level.getChunkSource();
        chunks.tracking = this;
        try {
            addTickets.run();
        } finally {
            chunks.tracking = null;
        }
    }

    void asked(long chunk) {
        asked.add(chunk);
    }

    public int totalChunks() {
        return asked.size();
    }

    public int readyChunks() {
        int ready = 0;
        for (long chunk : asked) {
            ChunkPos pos = ChunkPos.unpack(chunk);
            if (chunks.getChunkNow(pos.x(), pos.z()) != null) {
                ready++;
            }
        }
        return ready;
    }

    public int pendingChunks() {
        return totalChunks() - readyChunks();
    }
}
