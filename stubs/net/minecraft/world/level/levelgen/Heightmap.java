// Stand-in for Minecraft's Heightmap: per column, the first free Y above the highest block the type
// counts. Kept up to date block by block through update.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class Heightmap {

    private final ChunkAccess chunk;
    private final Predicate<BlockState> opaque;
    private final int[] firstFree = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.opaque = type.isOpaque();
        Arrays.fill(firstFree, chunk.getMinY());
    }

    /** Sets the heightmaps of these types from the blocks the chunk holds now. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int i = 0; i < 256; i++) {
                heightmap.firstFree[i] = heightmap.scanDown(i & 15, chunk.getMaxY(), i >> 4, at);
            }
        }
    }

    /** The first free Y above the highest counted block at or below {@code y}; the bottom when none. */
    private int scanDown(int x, int y, int z, BlockPos.MutableBlockPos at) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (; y >= chunk.getMinY(); y--) {
            if (opaque.test(chunk.getBlockState(at.set(minX + x, y, minZ + z)))) {
                return y + 1;
            }
        }
        return chunk.getMinY();
    }

    /**
     * Takes in a block just written at chunk-local x, z: a counted block at or above the top raises
     * it; an uncounted one replacing the top block lowers it to the next counted block below.
     * Returns whether the height changed.
     */
    public boolean update(int x, int y, int z, BlockState state) {
        int top = firstFree[z * 16 + x];
        if (y < top - 1) {
            return false;
        }
        if (opaque.test(state)) {
            if (y >= top) {
                firstFree[z * 16 + x] = y + 1;
                return true;
            }
            return false;
        }
        if (y == top - 1) {
            firstFree[z * 16 + x] = scanDown(x, y - 1, z, new BlockPos.MutableBlockPos());
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) {
        return firstFree[z * 16 + x];
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(state -> state.blocksMotion() && !state.hasFluid()),
        MOTION_BLOCKING(state -> state.blocksMotion() || state.hasFluid());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Which blocks this type counts. */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
