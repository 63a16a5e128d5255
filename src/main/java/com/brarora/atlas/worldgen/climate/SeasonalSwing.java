package com.brarora.atlas.worldgen.climate;

/**
 * The calendar's winter and summer temperature offsets, in degrees, before per-temperature
 * sensitivity is applied.
 */
public record SeasonalSwing(float winterDegrees, float summerDegrees) {

    /** Baseline swing used when Core's calendar is unavailable. */
    public static final SeasonalSwing DEFAULT = new SeasonalSwing(-18.655F, 15.145F);

    /**
     * The calendar's swing when Genesis-Core is present, the default baseline otherwise.
     */
    public static SeasonalSwing fromCore() {
        // Returns DEFAULT when Core is absent or reading its calendar fails.
        return CoreClimate.seasons();
    }

    /**
     * The winter temperature for a column with the given mean, scaled by its seasonal sensitivity.
     */
    public float winter(float meanDegrees) {
        // When Core is unlinked, a mean of 8 with the default swing gives 8 - 18.655 * 0.925,
        // about -9.3 degrees.
        return meanDegrees + winterDegrees * CoreClimate.seasonSensitivity(meanDegrees);
    }

    public float summer(float meanDegrees) {
        return meanDegrees + summerDegrees * CoreClimate.seasonSensitivity(meanDegrees);
    }
}
