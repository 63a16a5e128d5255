package com.brarora.atlas.worldgen.river;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

/**
 * Stream widths: wide enough streams spread further where a low-frequency noise field is high and
 * near the sea, up to {@link #MAX_WIDTH}.
 */
public final class RiverWidths {
    /** Feature scale of the breadth noise, in blocks. */
    static final double SCALE = 1_400;
    /** The largest noise spread factor. */
    static final double WIDEN_MAX = 3;
    /** The widest a stream may be widened to. */
    static final double MAX_WIDTH = 72;

    /** The width band over which widening fades in. */
    static final double WIDEN_FROM = 6, WIDEN_FULL = 12;
    /** The noise band the breadth rides over. */
    static final double BROAD_FROM = 0.25, BROAD_TO = 0.60;

    /** The breadth noise's own salt. */
    private static final int SALT = 0x21FE0010;

    /** The extra spread factor at the sea. */
    static final double DELTA_WIDEN = 1.5;
    /** Steps to the sea at which the delta spread fades out, and within which it is full. */
    static final double DELTA_CELLS = 7, DELTA_FULL_CELLS = 2;

    private final FastNoiseLite noise;

    public RiverWidths(long worldSeed) {
        var settings = NoiseSettings.simplex(0, 1.0 / SCALE)
            .withFractal(NoiseSettings.FractalType.FBM, 2);
        // The noise seed is derived from the world seed and SALT, so the field is fixed per world.
        noise = new FastNoiseLite(settings.withSeed(LayeredTerrainNoise.layerSeed(worldSeed, SALT)));
    }

    /** The width a stream has at this column, with no delta spread. */
    public double widen(double x, double z, double width) {
        return widen(x, z, width, Double.POSITIVE_INFINITY);
    }

    /**
     * {@link #widen} with the column's steps to the sea: the stream also spreads near the sea. The result is
     * never narrower than the given width.
     */
    public double widen(double x, double z, double width, double toSea) {
        // At 6 or less the fade-in is zero anyway, so this skips the noise sample.
        if (width <= WIDEN_FROM) return width;
        double near = smoothstep(WIDEN_FROM, WIDEN_FULL, width);
        double broad = smoothstep(BROAD_FROM, BROAD_TO, noise.sample(x, z));
        // A toSea of 2 or less gives 1, 7 or more gives 0, and infinity gives 0.
        double proximity = 1 - smoothstep(DELTA_FULL_CELLS, DELTA_CELLS, toSea); // 1 at the mouth -> 0
        if (broad <= 0 && proximity <= 0) return width;
        // For example, width 12 with full breadth and proximity gives 12·3·2.5 = 90, which is
        // clamped to 72.
        double widened = width * (1 + 2 * broad * near) * (1 + DELTA_WIDEN * proximity * near);
        // Clamp to MAX_WIDTH, never below the original width.
        return Math.max(width, Math.min(MAX_WIDTH, widened));
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        // Callers always pass edge1 above edge0.
        double t = Math.clamp((value - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }
}
