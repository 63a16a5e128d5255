// Stand-in for Minecraft's ChunkSource: where a level finds its loaded chunks.
package net.minecraft.world.level.chunk;

import org.jspecify.annotations.Nullable;

public abstract class ChunkSource {

    /** The chunk if it is loaded now; never loads or generates one. */
    public abstract @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ);
}
