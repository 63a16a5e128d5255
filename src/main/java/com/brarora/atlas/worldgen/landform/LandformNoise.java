package com.brarora.atlas.worldgen.landform;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

/**
 * The seeded noises the landform fields are built from. Built once per world seed and only read afterwards.
 */
public final class LandformNoise {
    /**
     * Each salt gives its noise a separate seed under the same world seed, keeping the three
     * fields independent. Changing a salt reshapes every world's landforms.
     */
    private static final int SALT_LOBE = 0x1A4D0001;
    private static final int SALT_FINE = 0x1A4D0002;
    private static final int SALT_EROSION = 0x1A4D0003;

    private final FastNoiseLite lobe;
    private final FastNoiseLite fine;
    private final FastNoiseLite erosion;

    /**
     * Frequencies are reciprocals of the stated wavelengths, e.g. 1.0 / 90.0 gives one cycle per
     * 90 blocks. Everything is fixed here, so the samplers are only read afterwards.
     */
    public LandformNoise(long worldSeed) {
        // Broad modulation: 2-octave FBM at a 90-block wavelength
        lobe = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_LOBE), 1.0 / 90.0)
                .withFractal(NoiseSettings.FractalType.FBM, 2));
        // Small-scale ruggedness: single-octave simplex at a 24-block wavelength
        fine = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_FINE), 1.0 / 24.0));
        // The 3-D erosion field: 3-octave FBM at a 40-block wavelength
        erosion = new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(worldSeed, SALT_EROSION), 1.0 / 40.0)
                .withFractal(NoiseSettings.FractalType.FBM, 3));
    }

    /** Broad slow-wave modulation. */
    public double lobe(double worldX, double worldZ) {
        return lobe.sample(worldX, worldZ);
    }

    /** Fine ruggedness for a surface. */
    public double fine(double worldX, double worldZ) {
        return fine.sample(worldX, worldZ);
    }

    /** 3-D erosion field. */
    public double erosion(double worldX, double y, double worldZ) {
        return erosion.sample(worldX, y, worldZ);
    }
}
