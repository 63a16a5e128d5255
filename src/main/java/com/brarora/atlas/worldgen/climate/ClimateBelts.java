package com.brarora.atlas.worldgen.climate;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;
import com.brarora.atlas.worldgen.terrain.MonotoneSpline;

/**
 * Latitude, and the base temperature it implies: a banded circulation along z, warped by a
 * low-frequency noise field so the belts do not run in a perfectly straight line.
 *
 * <p>Everything here is a pure function of the world seed and the column position.</p>
 */
public final class ClimateBelts {

    /** Length of one full band cycle along z, in blocks. */
    public static final double PERIOD = 12_800;

    /** How far the belts are allowed to wander from the straight line, in blocks. */
    static final double WARP_AMPLITUDE = 1_300;
    private static final double WARP_SCALE = 4_800;

    /** Regional temperature noise, in degrees: what makes two stretches at one altitude differ. */
    static final double NOISE_DEGREES = 4;
    private static final double NOISE_SCALE = 3_800;

    /**
     * Distinct salts give the warp, regional noise and phase independent seeds from one world
     * seed. Two layers sharing a salt would vary together.
     */
    private static final int SALT_WARP = 202440705;
    private static final int SALT_NOISE = 202440706;
    private static final int SALT_PHASE = 202440707;

    /** Axial latitude -> mean sea-level temperature in degrees. */
    private static final MonotoneSpline MEAN_DEGREES = new MonotoneSpline(
            new double[] { 0.00, 0.06, 0.18, 0.30, 0.45, 0.62, 0.80, 0.94, 1.00 },
            new double[] { 27.0, 26.6, 20.0, 16.5, 12.0, 6.0, -7.0, -20.5, -21.0 });

    private final FastNoiseLite warp;
    private final FastNoiseLite noise;
    private final double phase;

    public ClimateBelts(long worldSeed) {
        warp = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_WARP),
                1.0 / WARP_SCALE).withFractal(NoiseSettings.FractalType.FBM, 2));
        noise = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_NOISE),
                1.0 / NOISE_SCALE).withFractal(NoiseSettings.FractalType.FBM, 2));
        // The unsigned shift leaves 0 to 16_777_215 even when the int is negative, so the phase
        // always lies in [0, PERIOD).
        int bits = LayeredTerrainNoise.layerSeed(worldSeed, SALT_PHASE);
        // Top 24 bits of the seed give a phase offset within one period.
        phase = ((bits >>> 8) / 16_777_216.0) * PERIOD;
    }

    /**
     * Axial latitude in [0,1] from a triangle wave over the warped z coordinate: 0 at the equator,
     * 1 at the pole.
     */
    public float latitude(double x, double z) {
        // With zero warp and zero phase, z = 6_400 gives latitude 0 (equator), while z = 0 and z =
        // 12_800 give 1 (pole). One period runs pole, equator, pole.
        double u = (z + warp.sample(x, z) * WARP_AMPLITUDE + phase) / PERIOD;
        // Taking u - floor(u) keeps the fraction in [0,1) for negative z too, where % would return
        // a negative value.
        double fraction = u - Math.floor(u);
        return (float) Math.abs(2 * fraction - 1);
    }

    /** The latitude-only sea-level mean temperature, in degrees. */
    public float seaLevelDegrees(double x, double z) {
        return seaLevelDegrees(x, z, latitude(x, z));
    }

    /**
     * Callers pass the latitude they already have, to avoid sampling the warp a second time. It
     * must be latitude(x, z) of the same column, or latitude and temperature disagree.
     */
    public float seaLevelDegrees(double x, double z, float latitude) {
        return (float) (MEAN_DEGREES.at(latitude) + noise.sample(x, z) * NOISE_DEGREES);
    }

    /** Warmth [0,1] from the sea-level temperature. */
    public float warmth(double x, double z) {
        // At 18 degrees this gives 0.5. At 14 or colder it gives 0, and at 22 or warmer it gives
        // 1.
        return (float) smoothstep(14, 22, seaLevelDegrees(x, z));
    }

    /** Coldness [0,1] from the sea-level temperature. */
    public float coldness(double x, double z) {
        return (float) (1 - smoothstep(-4, 8, seaLevelDegrees(x, z)));
    }

    /**
     * Needs edge0 below edge1. Values outside the edges clamp to 0 or 1.
     */
    static double smoothstep(double edge0, double edge1, double value) {
        double t = Math.clamp((value - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }
}
