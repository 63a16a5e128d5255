package com.brarora.atlas.worldgen.landform;

import com.brarora.atlas.worldgen.surface.GroundOverride;

/**
 * One column's claimed landform, as a mutable accumulator.
 *
 * <p>{@link #begin} resets it to the bare terrain height. Claims compose by maximum: {@link #claim} keeps the kind
 * with the strongest weight, and {@link #holdIn} keeps the highest level, with NaN read as "nothing held yet".
 */
public final class LandformShape {
    public double height;

    public LandformKind kind = LandformKind.NONE;
    /** Claim strength the {@linkplain #kind} won by. */
    public float weight;

    /** Standing water surface; NaN when there is none. */
    public double water = Double.NaN;

    /** Lava surface; NaN when there is none. */
    public double lava = Double.NaN;

    /** Highest held level; NaN when nothing is held. */
    public double hold = Double.NaN;

    public GroundOverride ground = GroundOverride.NONE;

    /**
     * Clears every field, because the shape carries values from the previous column until this
     * runs. Call it before any claim or hold.
     */
    void begin(double terrainHeight) {
        height = terrainHeight;
        kind = LandformKind.NONE;
        weight = 0f;
        water = Double.NaN;
        lava = Double.NaN;
        hold = Double.NaN;
        ground = GroundOverride.NONE;
    }

    void holdIn(double level) {
        // hold != hold is true only for NaN, so the first level always sets hold and later ones
        // only raise it.
        if (hold != hold || level > hold) hold = level;
    }

    void claim(LandformKind k, double w) {
        // Strictly greater, so a tie keeps the earlier kind. After begin, a weight of zero or
        // below never replaces NONE.
        if (w > weight) {
            kind = k;
            weight = (float) w;
        }
    }
}
