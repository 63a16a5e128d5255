package com.brarora.atlas.worldgen.relief;

/**
 * The channel surface values at one column.
 */
public final class ReliefSample {

    /** The channel floor height, or {@link Double#NaN} when unset. */
    public double ground = Double.NaN;

    /** Weight of the channel bed at this column. */
    public double gully;

    /** Weathering of a valley's slope at this column. */
    public double face;

    /** Small-scale detail across the slope. */
    public double flute;

    /** Distance to the nearest channel axis, or {@link Double#POSITIVE_INFINITY} when none. */
    public double channel = Double.POSITIVE_INFINITY;

    /**
     * Restores the field initial values, so a reused sample reads as unset rather than keeping the
     * previous column.
     */
    void clear() {
        ground = Double.NaN;
        gully = 0.0;
        face = 0.0;
        flute = 0.0;
        channel = Double.POSITIVE_INFINITY;
    }
}
