package com.brarora.atlas.worldgen.terrain;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.landform.SiteGrid;

/**
 * Stratigraphic coordinates: a bed position from the height plus a seeded
 * shift made of a low-frequency dip field and a higher-frequency fold field.
 */
public final class Strata {

    /** Bed thickness in blocks. */
    public static final double BED = 7;

    /** Dip shift amplitude, in blocks. */
    private static final double DIP = 45;

    /** Wavelength of the dip field. */
    private static final double DIP_SCALE = 1600;

    /** Fold shift amplitude, in blocks. */
    private static final double FOLD = 9;

    /** Wavelength of the fold field. */
    private static final double FOLD_SCALE = 150;

    private static final int SALT_DIP = 0x57A7_0001;

    private static final int SALT_FOLD = 0x57A7_0002;

    /**
     * Distinct from the terrain salts, so bed shades do not correlate with any terrain layer.
     */
    private static final long SALT_BED = 0x57A7_0003L;

    private final long worldSeed;

    private final FastNoiseLite dip;

    private final FastNoiseLite fold;

    public Strata(long worldSeed) {
        this.worldSeed = worldSeed;
        this.dip = new FastNoiseLite(
                NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_DIP), 1.0 / DIP_SCALE)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.fold = new FastNoiseLite(
                NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_FOLD), 1.0 / FOLD_SCALE));
    }

    /** The datum offset at a column: add to the height before banding. */
    public double shift(double x, double z) {
        // For noise samples within -1 to 1, the shift lies within plus or minus 54 blocks. The dip
        // tilts beds over long distances and the fold wrinkles them locally.
        return DIP * dip.sample(x, z) + FOLD * fold.sample(x, z);
    }

    /** A height's bed position: integer at every bed boundary. */
    public static double position(double y, double shift) {
        // With no shift, y = 70 gives position 10.0, a bed boundary. The floor of the position is
        // the bed index.
        return (y + shift) / BED;
    }

    /** A per-bed shade, deterministic in the world seed and the bed index. */
    public double shade(long bed) {
        // Multiplication binds tighter than xor, so the bed index is spread by the golden-ratio
        // constant before mixing. Neighbouring beds get unrelated shades.
        return SiteGrid.unit(SiteGrid.mix(worldSeed ^ SALT_BED ^ bed * 0x9E3779B97F4A7C15L), 0) * 2 - 1;
    }
}
