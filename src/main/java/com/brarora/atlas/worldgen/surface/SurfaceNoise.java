package com.brarora.atlas.worldgen.surface;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

/**
 * Per-column surface decisions that are not the terrain itself: where bare rock breaks
 * through the soil, where it is covered in snow, how steep ground must be to count as a
 * cliff, and the litter and outcrop detail fields.
 *
 * <p>The rock and snow lines each wander on their own broad field plus a shared fine
 * dither, so the altitude at which the land turns to rock or snow varies across a region.
 */
public final class SurfaceNoise {

    /** Mean altitude of the rock line. */
    public static final float ROCK_LINE = 125f;

    /** How far the rock line wanders. */
    public static final float ROCK_SWING = 8f;

    /** Mean altitude for snow cover to begin. */
    public static final float SNOW_LINE = 165f;

    /**
     * How far the snow line wanders.
     */
    public static final float SNOW_SWING = 10f;

    /** Fine dither added to both lines. */
    public static final float DITHER = 3f;

    /** Mean cliff slope (rise over run). 2.2 is about 66 degrees. */
    public static final float CLIFF_SLOPE = 2.2f;

    /** How far the cliff slope wanders around {@link #CLIFF_SLOPE}. */
    public static final float CLIFF_SWING = 0.6f;

    /**
     * Each field gets a different salt, so no two fields are built from the same layer seed.
     */
    private static final int SALT_ROCK = 6225921;
    private static final int SALT_SNOW = 6225922;
    private static final int SALT_DITHER = 6225923;
    private static final int SALT_CLIFF = 6225924;
    private static final int SALT_LITTER = 6225925;
    private static final int SALT_OUTCROP = 6225926;

    /** Period in blocks of the litter field. */
    static final double LITTER_SCALE = 28.0;
    /** Period in blocks of the outcrop field. */
    static final double OUTCROP_SCALE = 18.0;
    /** Weight of the fine dither added to the litter and outcrop fields. */
    static final float LITTER_DITHER = 0.18f, OUTCROP_DITHER = 0.08f;

    private final FastNoiseLite rock, snow, dither, cliff, litter, outcrop;

    public SurfaceNoise(long worldSeed) {
        rock = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_ROCK), 1.0 / 180.0)
                .withFractal(NoiseSettings.FractalType.FBM, 2));
        snow = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_SNOW), 1.0 / 220.0)
                .withFractal(NoiseSettings.FractalType.FBM, 2));
        dither = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_DITHER), 0.2));
        cliff = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_CLIFF), 1.0 / 60.0));
        litter = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_LITTER), 1.0 / LITTER_SCALE)
                .withFractal(NoiseSettings.FractalType.FBM, 2));
        outcrop = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_OUTCROP), 1.0 / OUTCROP_SCALE)
                .withFractal(NoiseSettings.FractalType.FBM, 2));
    }

    /** Litter field value at a column, with fine dither. */
    public float litter(double worldX, double worldZ) {
        // Litter, outcrop, rock and snow read the shared dither at different offsets, so their
        // fine detail does not line up.
        return litter.sample(worldX, worldZ)
                + LITTER_DITHER * dither.sample(worldX + 311, worldZ + 97);
    }

    /** Outcrop field value at a column, with fine dither. */
    public float outcrop(double worldX, double worldZ) {
        return outcrop.sample(worldX, worldZ)
                + OUTCROP_DITHER * dither.sample(worldX - 613, worldZ + 229);
    }

    /** Cliff slope threshold at a column. */
    public float cliffSlope(double worldX, double worldZ) {
        // A sample of -0.5 gives 2.2 - 0.3 = 1.9.
        return CLIFF_SLOPE + CLIFF_SWING * cliff.sample(worldX, worldZ);
    }

    /** Altitude of the rock line at a column. */
    public float rockLine(double worldX, double worldZ) {
        return rockLine(rock.sample(worldX, worldZ), dither.sample(worldX, worldZ));
    }

    /** Altitude of the snow line at a column. */
    public float snowLine(double worldX, double worldZ) {
        return snowLine(snow.sample(worldX, worldZ), dither.sample(worldX + 1731, worldZ - 947));
    }

    /**
     * Writes {@link #litter} and {@link #outcrop} into {@code litters} and
     * {@code outcrops} (16x16, x + 16z).
     */
    public void fillDetail(int chunkX, int chunkZ, float[] litters, float[] outcrops) {
        // Block origin of the chunk, e.g. chunk -1 starts at block -16; index i maps to x = i &
        // 15, z = i >> 4, so i = 17 is (1, 1).
        final int originX = chunkX << 4, originZ = chunkZ << 4;
        litter.fillChunk2D(litters, chunkX, chunkZ);
        outcrop.fillChunk2D(outcrops, chunkX, chunkZ);
        for (int i = 0; i < 256; i++) {
            final double x = originX + (i & 15), z = originZ + (i >> 4);
            // Offsets and weights must stay equal to those in litter and outcrop, and to
            // LITTER_DITHER and OUTCROP_DITHER, so chunk fills match per-column calls.
            litters[i] += LITTER_DITHER * dither.sample(x + 311, z + 97);
            outcrops[i] += OUTCROP_DITHER * dither.sample(x - 613, z + 229);
        }
    }

    /**
     * Writes the rock line, the cliff slope and the snow line for one 16x16 chunk, indexed
     * x + 16z. Arrays of length 256.
     */
    public void fillChunk(int chunkX, int chunkZ, float[] rocks, float[] snows, float[] cliffs) {
        final int originX = chunkX << 4, originZ = chunkZ << 4;
        rock.fillChunk2D(rocks, chunkX, chunkZ);
        // The unshifted dither matches what rockLine(x, z) reads. The cliff array can only serve
        // as scratch because the rock loop finishes before the cliff fill on the next steps.
        dither.fillChunk2D(cliffs, chunkX, chunkZ); // scratch, overwritten below
        for (int i = 0; i < 256; i++) rocks[i] = rockLine(rocks[i], cliffs[i]);

        snow.fillChunk2D(snows, chunkX, chunkZ);
        for (int i = 0; i < 256; i++) {
            final double x = originX + (i & 15), z = originZ + (i >> 4);
            // Snow reads the dither at an offset that is not a multiple of 16, so it is sampled
            // per column instead of filled by chunk.
            snows[i] = snowLine(snows[i], dither.sample(x + 1731, z - 947));
        }

        // This must stay after the rock loop, which still reads the scratch dither from this
        // array.
        cliff.fillChunk2D(cliffs, chunkX, chunkZ);
        for (int i = 0; i < 256; i++) cliffs[i] = CLIFF_SLOPE + CLIFF_SWING * cliffs[i];
    }

    private static float rockLine(float broad, float fine) {
        // With broad 0.5 and fine -1: 125 + 4 - 3 = 126. If samples stay in [-1, 1], rock spans
        // 114 to 136 and snow 152 to 178, so the lines never cross.
        return ROCK_LINE + ROCK_SWING * broad + DITHER * fine;
    }

    private static float snowLine(float broad, float fine) {
        return SNOW_LINE + SNOW_SWING * broad + DITHER * fine;
    }
}
