package com.brarora.atlas.worldgen.landform;

/**
 * The few terrain readings the landform fields consume.
 */
public interface TerrainProbe {
    /**
     * The two readings every implementation must give. shapeHeight and rangeHint fall back on them
     * unless overridden.
     */
    double baseHeight(double worldX, double worldZ);

    /** Surface height used for shaping. Defaults to {@link #baseHeight}. */
    default double shapeHeight(double worldX, double worldZ) {return baseHeight(worldX, worldZ);}

    double continentalness(double worldX, double worldZ);

    float mountainMask(double worldX, double worldZ);

    /** Hint for where a mountain range lies. Defaults to {@link #mountainMask}. */
    default float rangeHint(double worldX, double worldZ) {return mountainMask(worldX, worldZ);}
}
