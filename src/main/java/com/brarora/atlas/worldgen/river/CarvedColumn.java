package com.brarora.atlas.worldgen.river;

/**
 * Everything the carve and fluid passes know about one column along the cut: terrain height,
 * the water line if any, the current riding on it, and the lava line if any.
 *
 * <p>{@link #waterLevel} and {@link #lavaLevel} are {@link Float#NaN} where the column holds no
 * water or lava respectively.
 */
public final class CarvedColumn {

    /** Terrain height after the carve. */
    public float surface;

    /** Standing water surface, or {@link Float#NaN} where the cut is dry. */
    public float waterLevel = Float.NaN;

    public float flowX;
    public float flowZ;
    public float speed;
    public float bend;
    public float riffle;
    public boolean still;

    /** Lava surface, or {@link Float#NaN} where there is no lava at this column. */
    public float lavaLevel = Float.NaN;

    /**
     * NaN never equals itself, so the check has to go through isNaN; comparing waterLevel ==
     * Float.NaN is always false.
     */
    public boolean hasWater() {
        return !Float.isNaN(waterLevel);
    }

    /**
     * Same NaN rule as hasWater.
     */
    public boolean hasLava() {
        return !Float.isNaN(lavaLevel);
    }
}
