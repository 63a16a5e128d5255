// Stand-in for Minecraft's WorldGenRegion: the view a generation step has of the level around the chunk
// being generated: that chunk itself, and the level's loaded chunks beyond it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public final class WorldGenRegion implements WorldGenLevel {

    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    private boolean inCenter(int x, int z) {
        return x >> 4 == center.getPos().x() && z >> 4 == center.getPos().z();
    }

    /** The biome of the centre chunk's section at this height. */
    public Holder<Biome> getBiome(BlockPos pos) {
        int y = Mth.clamp(pos.getY(), getMinY(), getMaxY());
        return center.getSection(center.getSectionIndex(y)).getBiomes();
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return inCenter(x, z) ? center.getHeight(type, x & 15, z & 15) + 1 : level.getHeight(type, x, z);
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }
}
