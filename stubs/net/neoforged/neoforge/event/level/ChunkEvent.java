// Stand-in for NeoForge's ChunkEvent: a chunk is loaded into or unloaded from a level (server or
// client), posted on NeoForge.EVENT_BUS.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {

    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public static class Load extends ChunkEvent {

        public Load(ChunkAccess chunk, Level level) {
            super(chunk, level);
        }
    }

    public static class Unload extends ChunkEvent {

        public Unload(ChunkAccess chunk, Level level) {
            super(chunk, level);
        }
    }
}
