// Stand-in for Minecraft's ClientChunkCache: the chunks the server has sent to the client. Like the
// game with NeoForge, it posts ChunkEvent.Load when a chunk arrives and ChunkEvent.Unload when one
// is dropped.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jspecify.annotations.Nullable;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public synchronized @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.pack(chunkX, chunkZ));
    }

    /** A chunk of this level arrives from the server (replacing an older copy). */
    public void replaceWithPacketData(LevelChunk chunk) {
        synchronized (this) {
            chunks.put(chunk.getPos().pack(), chunk);
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level));
    }

    public void drop(ChunkPos pos) {
        LevelChunk chunk;
        synchronized (this) {
            chunk = chunks.remove(pos.pack());
        }
        if (chunk != null) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
    }
}
