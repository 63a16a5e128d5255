// Stand-in for Minecraft's LevelChunk: a chunk that belongs to a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
    }

    @Override
    public String toString() {
        return "LevelChunk{" + getPos().x() + ", " + getPos().z() + "}";
    }
}
