package com.brarora.atlas.worldgen.climate;

/**
 * What {@link MacroClimate#sample} yields: plain per-column climate values.
 */
public final class ClimateSample {

    /** Axial latitude in [0,1]: 0 at the equator, 1 at the pole. */
    public float latitude;

    /** Latitude-only mean temperature, in degrees. */
    public float seaLevelDegrees;

    /** Sea-level temperature adjusted for altitude. */
    public float meanDegrees;

    /**
     * These are the seasonal extremes from SeasonalSwing applied to meanDegrees, so they already
     * include the altitude adjustment.
     */
    public float winterDegrees;
    public float summerDegrees;

    /** [0,1]. */
    public float humidity;
}
