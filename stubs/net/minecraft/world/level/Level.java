// Stand-in for Minecraft's Level: a dimension's blocks, read through its loaded chunks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level implements BlockGetter, LevelHeightAccessor {

    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final int minY;
    private final int height;
    private final int seaLevel;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height, int seaLevel) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
        this.seaLevel = seaLevel;
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** The block in a loaded chunk; air where no chunk is loaded. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** The first free Y above a column's highest block of this type; the bottom where no chunk is loaded. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkSource().getChunkNow(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    /** Adds a particle seen from any distance; a level without a client view shows none. */
    public void addAlwaysVisibleParticle(ParticleOptions type, boolean alwaysShow, double x, double y, double z,
                                         double xSpeed, double ySpeed, double zSpeed) {
    }
}
