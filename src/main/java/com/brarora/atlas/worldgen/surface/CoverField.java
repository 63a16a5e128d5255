package com.brarora.atlas.worldgen.surface;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseScratch;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

import java.util.Objects;

/**
 * Gives each block column the cover of the nearest jittered cell centre, measured from a slightly
 * warped position.
 */
public final class CoverField {

    // Cells of the cover matrix lying outside the chunk on every side
    public static final int BORDER = 2;

    // Row stride of the cover matrix: the chunk's four cells plus BORDER on each side
    public static final int GRID = 8;

    // Scratch slots holding the warp offsets
    public static final int SLOT_WARP_X = 3;
    public static final int SLOT_WARP_Z = 4;

    // How far the surface's own warp can drag a column -- small, so the regions stay legible
    static final double WARP = 2.0;

    // How far a cell's centre is jittered from its grid position
    static final double JITTER = 1.6;

    private static final double WARP_SCALE = 9.0;

    private static final int SALT_WARP_X = 0x0C0F0001;
    private static final int SALT_WARP_Z = 0x0C0F0002;
    private static final long SALT_JITTER = 0x0C0F0003L;

    private final long seed;
    private final FastNoiseLite warpX;
    private final FastNoiseLite warpZ;

    public CoverField(long worldSeed) {
        this.seed = worldSeed;
        this.warpX = new FastNoiseLite(NoiseSettings.simplex(
            LayeredTerrainNoise.layerSeed(worldSeed, SALT_WARP_X), 1.0 / WARP_SCALE));
        this.warpZ = new FastNoiseLite(NoiseSettings.simplex(
            LayeredTerrainNoise.layerSeed(worldSeed, SALT_WARP_Z), 1.0 / WARP_SCALE));
    }

    // out[(z << 4) | x] for the column x blocks out, z blocks in. cells is the GRID x GRID
    // matrix of four-block cells covering the chunk plus a BORDER ring on every side
    public void fillChunk(int chunkX, int chunkZ, SurfaceCover[] cells, SurfaceCover[] out) {
        // The matrix needs GRID * GRID = 64 cells, and the output one entry per column of the
        // chunk.
        Objects.checkFromIndexSize(0, 64, cells.length);
        Objects.checkFromIndexSize(0, 256, out.length);

        NoiseScratch scratch = NoiseScratch.current();
        // Scratch slots 3 and 4 are overwritten by this call.
        float[] offsetX = scratch.chunk(SLOT_WARP_X);
        float[] offsetZ = scratch.chunk(SLOT_WARP_Z);
        warpX.fillChunk2D(offsetX, chunkX, chunkZ);
        warpZ.fillChunk2D(offsetZ, chunkX, chunkZ);

        // Cell coordinates of the chunk's first cell; the matrix starts BORDER cells before it
        int firstQuartX = chunkX << 2;
        int firstQuartZ = chunkZ << 2;

        for (int i = 0; i < 256; i++) {
            double x = (chunkX << 4) + (i & 15) + 0.5 + offsetX[i] * WARP;
            double z = (chunkZ << 4) + (i >> 4) + 0.5 + offsetZ[i] * WARP;

            // Flooring before floorDiv keeps negative positions right: x -0.3 falls in cell -1.
            int cellX = Math.floorDiv((int) Math.floor(x), 4);
            int cellZ = Math.floorDiv((int) Math.floor(z), 4);

            // The nearest jittered cell centre among the surrounding cells wins
            double nearest = Double.POSITIVE_INFINITY;
            int chosen = 0;
            // The index below stays inside the 8 x 8 matrix only while qx and qz lie from two
            // cells before the chunk to five after it. The warped position must therefore stay
            // within one cell of the chunk.
            for (int qz = cellZ - 1; qz <= cellZ + 1; qz++) {
                for (int qx = cellX - 1; qx <= cellX + 1; qx++) {
                    long hash = hash(qx, qz);
                    // Centres sit at the cell's middle ±1.6, so they stay between 0.4 and 3.6
                    // blocks into their cell.
                    double dx = x - (qx * 4 + 2 + jitter(hash));
                    // X jitter uses the low 24 bits, and z jitter uses bits 32 to 55.
                    double dz = z - (qz * 4 + 2 + jitter(hash >>> 32));
                    double distance = dx * dx + dz * dz;
                    // Strict comparison: on a tie the cell scanned first wins.
                    if (distance < nearest) {
                        nearest = distance;
                        chosen = (qz - firstQuartZ + BORDER) * GRID
                            + (qx - firstQuartX + BORDER);
                    }
                }
            }

            out[i] = cells[chosen];
        }
    }

    /**
     * A fixed mix of seed and cell coordinates, so a cell's centre is the same from every chunk
     * that scans it.
     */
    private long hash(int quartX, int quartZ) {
        long h = seed ^ SALT_JITTER ^ quartX * 0x9E3779B97F4A7C15L ^ quartZ * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    private static double jitter(long bits) {
        // 24 bits map to [-1, 1) and then to ±JITTER. Bits 0x800000 give no offset.
        return ((bits & 0xFFFFFF) / 16777216.0 * 2 - 1) * JITTER;
    }
}
