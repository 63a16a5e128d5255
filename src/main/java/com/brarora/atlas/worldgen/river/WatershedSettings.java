package com.brarora.atlas.worldgen.river;

/**
 * Computation tiling and cartographic sizing for {@link WatershedEngine}.
 * <p>Discharge thresholds are measured in drained cells. Lower them to draw
 * more of a region's incidental runoff, and raise them for headwater-only
 * streams. Width grows with the square root of discharge and tapers in over
 * the first threshold past the river threshold.
 * @param cellSize terrain samples per routing cell, per axis
 * @param tileCells routed cells owned by one tile, per axis
 * @param apronCells ring of cells routed around the owned block
 * @param fadeCells owned-edge cells over which depth and width taper to the
 *            seam, so neighbouring tiles carve nearly equal values there
 * @param searchCells cells scanned to link a bank query to its channel
 * @param riverThreshold drained cells at which a channel becomes a river
 * @param brookThreshold drained cells at which a brook starts to widen
 * @param minWidth block diameter at the river threshold
 * @param widthGrowth extra diameter per unit of the square root of discharge
 *            over the river threshold
 * @param maxWidth block diameter ceiling
 * @param fillEpsilon priority-flood tilt
 * @param maxCachedTiles resident tile bound, at least four
 */
public record WatershedSettings(
    int cellSize,
    int tileCells,
    int apronCells,
    int fadeCells,
    int searchCells,
    double riverThreshold,
    double brookThreshold,
    double minWidth,
    double widthGrowth,
    double maxWidth,
    double fillEpsilon,
    int maxCachedTiles)
{
    public WatershedSettings
    {
        if (cellSize < 4 || tileCells < 8 || apronCells < 1
            || fadeCells < 1 || searchCells < 1)
        {
            throw new IllegalArgumentException("grid sizes are too small");
        }
        // The fade band plus the bank search must fit inside one owned block. With the defaults
        // that is 24 + 3 = 27, below 64.
        if (fadeCells + searchCells >= tileCells)
        {
            throw new IllegalArgumentException(
                "fadeCells + searchCells must be less than tileCells");
        }
        // The apron must be wide enough for any cell with a nonzero blend weight, a search of
        // searchCells from it, and one more neighbour step. With the defaults that is 24 + 3 + 1 =
        // 28, within 64.
        if (fadeCells + searchCells + 1 > apronCells)
        {
            throw new IllegalArgumentException(
                "fadeCells + searchCells + 1 must fit inside apronCells");
        }
        // The negated form also rejects NaN, which would pass a plain "< 1.0" test.
        if (!(brookThreshold >= 1.0) || brookThreshold > riverThreshold)
        {
            throw new IllegalArgumentException(
                "brookThreshold must be within [1, riverThreshold]: "
                    + brookThreshold);
        }
        // Written as a negation so that a NaN in any field fails the check.
        if (!(riverThreshold >= 1.0 && minWidth > 0.0 && widthGrowth >= 0.0
            && maxWidth >= minWidth))
        {
            throw new IllegalArgumentException("invalid river sizing");
        }
        // The negated lower bound also rejects NaN.
        if (!(fillEpsilon > 0.0) || fillEpsilon > 1.0)
        {
            throw new IllegalArgumentException(
                "fillEpsilon must be within (0, 1]: " + fillEpsilon);
        }
        if (maxCachedTiles < 4)
        {
            throw new IllegalArgumentException(
                "maxCachedTiles must be at least 4: " + maxCachedTiles);
        }
    }

    public static WatershedSettings defaults()
    {
        return new WatershedSettings(32, 64, 64, 24, 3, 48.0, 16.0, 3.0, 3.5,
            48.0, 0.01, 64);
    }

    public WatershedSettings withMaxCachedTiles(int tiles)
    {
        return new WatershedSettings(cellSize, tileCells, apronCells,
            fadeCells, searchCells, riverThreshold, brookThreshold,
            minWidth, widthGrowth, maxWidth, fillEpsilon, tiles);
    }

    public int windowCells()
    {
        // The routed edge per axis is the owned block plus an apron on both sides. With the
        // defaults that is 64 + 2 * 64 = 192 cells.
        return tileCells + 2 * apronCells;
    }

    /** Whether a channel this large is a brook rather than a river. */
    public boolean isBrook(double discharge)
    {
        return discharge < riverThreshold;
    }

    /** Bank-to-bank width in blocks for a channel draining {@code discharge} cells. */
    public double width(double discharge)
    {
        if (discharge < riverThreshold)
        {
            // Example with the defaults (brook 16, river 48): discharge 32 gives t = 0.5, so the
            // width is 1.0 + 0.5 * 0.5 = 1.25.
            double t = Math.clamp((discharge - brookThreshold)
                / (riverThreshold - brookThreshold), 0.0, 1.0);
            // With equal thresholds the division above is not finite, so t is not used and
            // SOURCE_WIDTH is returned.
            return riverThreshold == brookThreshold
                ? SOURCE_WIDTH : BROOK_WIDTH + (SOURCE_WIDTH - BROOK_WIDTH) * t;
        }

        // Flooring discharge at riverThreshold keeps growth at zero or above. Example: discharge
        // 192 over 48 gives sqrt(4) - 1 = 1, so full = 3 + 3.5 = 6.5.
        double growth = Math.sqrt(Math.max(discharge, riverThreshold)
            / riverThreshold) - 1.0;
        double full = Math.min(maxWidth, minWidth + widthGrowth * growth);

        // Narrow where rivers begin, reaching the full width one threshold
        // further downstream.
        double taper = Math.clamp(discharge / riverThreshold - 1.0, 0.0, 1.0);
        // At the river threshold, taper is 0 and the width is SOURCE_WIDTH, which is where the
        // brook ramp ends. Example: discharge 72 gives taper 0.5 and full ≈ 3.79, so the width is
        // ≈ 2.64.
        return SOURCE_WIDTH + (full - SOURCE_WIDTH) * taper;
    }

    /** Width at the river threshold, where a brook becomes a river. */
    public static final double SOURCE_WIDTH = 1.5;
    /** Width at and below the brook threshold. */
    public static final double BROOK_WIDTH = 1.0;
}
