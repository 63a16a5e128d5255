package com.brarora.atlas.worldgen.surface;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;
import com.brarora.atlas.worldgen.terrain.Strata;

/**
 * The stone of faces and walls: a ladder of rock materials per tone, climbed
 * by height with noise and {@link Strata} bedding as grain.
 */
public final class RockPalette {

    private static final SurfaceMaterial[] COOL = {
            SurfaceMaterial.DEEPSLATE, SurfaceMaterial.TUFF, SurfaceMaterial.BASALT,
            SurfaceMaterial.STONE, SurfaceMaterial.ANDESITE, SurfaceMaterial.DIORITE,
            SurfaceMaterial.CALCITE
    };
    /**
     * Each breaks array has one entry fewer than its ladder and must ascend. pick steps past every
     * break the tone reaches, so a cool tone below 1.0 gives DEEPSLATE and 5.5 or more gives
     * CALCITE.
     */
    private static final float[] COOL_BREAKS = {1.0f, 2.0f, 2.3f, 3.6f, 4.6f, 5.5f};

    private static final SurfaceMaterial[] WARM = {
            SurfaceMaterial.DEEPSLATE, SurfaceMaterial.STONE,
            SurfaceMaterial.GRANITE, SurfaceMaterial.TERRACOTTA, SurfaceMaterial.SANDSTONE
    };
    private static final float[] WARM_BREAKS = {1.0f, 2.2f, 3.1f, 4.0f};

    /** The mountain ladder, climbed by lithology and height. */
    private static final SurfaceMaterial[] MOUNTAIN = {
            SurfaceMaterial.TUFF, SurfaceMaterial.STONE, SurfaceMaterial.ANDESITE,
            SurfaceMaterial.DIORITE, SurfaceMaterial.CALCITE
    };
    private static final float[] MOUNTAIN_BREAKS = {1.9f, 2.7f, 3.4f, 4.95f};
    /** The mountain tone's base, lithology weight, height paling and its climb. */
    private static final float MOUNTAIN_MID = 2.65f;
    private static final float MOUNTAIN_SPREAD = 1.1f;
    private static final float MOUNTAIN_PALING = 0.9f;
    private static final float MOUNTAIN_RISE = 110.0f;
    static final double LITHOLOGY_SCALE = 2600.0;
    private static final float LITHOLOGY_CONTRAST = 1.6f;

    private static final SurfaceMaterial[] SEABED = {
            SurfaceMaterial.GRAVEL, SurfaceMaterial.TUFF, SurfaceMaterial.DEEPSLATE
    };
    private static final float[] SEABED_BREAKS = {1.0f, 2.0f};

    private static final SurfaceMaterial[] VOLCANIC = {
            SurfaceMaterial.DEEPSLATE, SurfaceMaterial.BASALT,
            SurfaceMaterial.TUFF, SurfaceMaterial.ANDESITE
    };
    private static final float[] VOLCANIC_BREAKS = {1.0f, 2.0f, 3.1f};
    private static final float VOLCANIC_FOOT = 3.2f;
    private static final float VOLCANIC_RISE = 55.0f;

    /** The span the cool ladder climbs over height, and the matching climb. */
    private static final float COOL_SPAN = 2.6f;
    private static final float COOL_RISE = 90.0f;

    /** Blocks per tone step of the warm ladders. */
    private static final float SANDY_RISE = 30.0f;
    private static final float BADLANDS_RISE = 40.0f;

    /** Depth below sea level where the seabed ladder starts, and blocks per step. */
    private static final float SEABED_FROM = 16.0f;
    private static final float SEABED_RISE = 10.0f;

    /** The band of walls that turns to basalt. */
    private static final int BASALT_SHORE_LOW = -60;
    private static final int BASALT_SHORE_HIGH = -52;

    /** Weights of the grain terms: dither noise, bedding shade on faces and walls, and drift. */
    private static final float DITHER = 0.45f;
    private static final float BEDS = 0.3f;
    private static final float WALL_BEDS = 0.2f;
    private static final float DRIFT = 0.35f;

    private static final int SALT_DITHER = 207224833;
    private static final int SALT_DRIFT = 207224835;
    private static final int SALT_LITHOLOGY = 207224836;

    private final Strata strata;

    private final FastNoiseLite dither;
    private final FastNoiseLite drift;
    private final FastNoiseLite lithology;
    private final int seaLevel;
    /**
     * One cache per thread, so a shared palette can cache per-column noise without locking.
     */
    private final ThreadLocal<Column> columns = ThreadLocal.withInitial(Column::new);

    public RockPalette(long worldSeed, int seaLevel) {
        this.seaLevel = seaLevel;
        this.dither = new FastNoiseLite(NoiseSettings.simplex(
                LayeredTerrainNoise.layerSeed(worldSeed, SALT_DITHER), 1.0 / 7.0));
        this.drift = new FastNoiseLite(NoiseSettings.simplex(
                LayeredTerrainNoise.layerSeed(worldSeed, SALT_DRIFT), 1.0 / 350.0));
        this.lithology = new FastNoiseLite(NoiseSettings.simplex(
                        LayeredTerrainNoise.layerSeed(worldSeed, SALT_LITHOLOGY), 1.0 / LITHOLOGY_SCALE)
                .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.strata = new Strata(worldSeed);
    }

    /**
     * What a surface face is made of at the given tone.
     *
     * @param shift the column's small height jitter, subtracted from the
     *     height above sea level
     */
    public SurfaceMaterial face(int x, int y, int z, FaceTone tone, float shift) {
        float grain = grain(x, y, z, BEDS);
        float above = y - seaLevel - shift;
        return switch (tone) {
            case COOL -> pick(COOL, COOL_BREAKS,
                    3.0f + COOL_SPAN * (1.0f - (float) Math.exp(-Math.max(above, 0) / COOL_RISE))
                            + Math.min(above, 0) / COOL_RISE + grain);
            case SANDY -> pick(WARM, WARM_BREAKS, 2.6f + above / SANDY_RISE + grain);
            // The cap at 3.95 stays under the 4.0 break, so badlands faces never reach SANDSTONE.
            case BADLANDS -> pick(WARM, WARM_BREAKS, Math.min(2.4f + above / BADLANDS_RISE + grain, 3.95f));
            // Seabed and volcanic tones use raw y and ignore shift. The seabed climbs one step per
            // 10 blocks, starting 16 below sea level.
            case SEABED -> pick(SEABED, SEABED_BREAKS, (seaLevel - y - SEABED_FROM) / SEABED_RISE + grain);
            case VOLCANIC -> pick(VOLCANIC, VOLCANIC_BREAKS,
                    VOLCANIC_FOOT - (y - seaLevel) / VOLCANIC_RISE + grain);
            case MOUNTAIN -> pick(MOUNTAIN, MOUNTAIN_BREAKS,
                    MOUNTAIN_MID + MOUNTAIN_SPREAD * columns.get().lithology
                            + MOUNTAIN_PALING * (1.0f - (float) Math.exp(-Math.max(above, 0) / MOUNTAIN_RISE))
                            + grain);
        };
    }

    /** The lithology field at the column, contrasted and clamped to [-1, 1]. */
    public float lithology(double x, double z) {
        return Math.clamp(lithology.sample(x, z) * LITHOLOGY_CONTRAST, -1.0f, 1.0f);
    }

    public SurfaceMaterial wall(int x, int y, int z) {
        float grain = grain(x, y, z, WALL_BEDS);
        // Walls with y in [-60, -52] turn to basalt unless the grain is -0.15 or lower.
        if (y >= BASALT_SHORE_LOW && y <= BASALT_SHORE_HIGH && grain > -0.15f) {
            return SurfaceMaterial.BASALT;
        }
        // The cap at 5.2 stays under 5.5, so walls never become CALCITE.
        return pick(COOL, COOL_BREAKS, Math.min(wallTone(y) + grain, 5.2f));
    }

    /** The wall tone at altitude — a piecewise linear ramp. */
    static float wallTone(int y) {
        // The ramp is continuous: 0.4 at -48, 1.6 at -20, 2.6 at 0, 3.6 at 32, then +0.025 per
        // block.
        if (y < -48) {
            return 0.4f;
        }
        if (y < -20) {
            return 0.4f + (y + 48) * 0.042857144f;
        }
        if (y < 0) {
            return 1.6f + (y + 20) * 0.05f;
        }
        if (y < 32) {
            return 2.6f + y * 0.03125f;
        }
        return 3.6f + (y - 32) * 0.025f;
    }

    private float grain(int x, int y, int z, float beds) {
        Column column = columns.get();
        // Per-column terms are cached until the thread moves to another column.
        if (!column.known || column.x != x || column.z != z) {
            column.x = x;
            column.z = z;
            column.shift = strata.shift(x, z);
            column.drift = drift.sample(x, z) * DRIFT;
            column.lithology = lithology(x, z);
            column.known = true;
        }

        // Flooring to a bed index gives every block in one bed the same shade.
        long bed = (long) Math.floor(Strata.position(y, column.shift));
        // Scaling y by 1.5 makes the dither change faster vertically than across.
        return dither.sample(x, y * 1.5, z) * DITHER + (float) strata.shade(bed) * beds + column.drift;
    }

    private static SurfaceMaterial pick(SurfaceMaterial[] scale, float[] breaks, float tone) {
        int kind = 0;
        while (kind < breaks.length && tone >= breaks[kind]) {
            kind++;
        }
        return scale[kind];
    }

    private static final class Column {
        boolean known;
        int x;
        int z;
        double shift;
        float drift;
        float lithology;
    }
}
