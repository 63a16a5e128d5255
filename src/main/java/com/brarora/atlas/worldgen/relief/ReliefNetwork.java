package com.brarora.atlas.worldgen.relief;

/**
 * Read access to one tile's channel network.
 *
 * <p>Exposes where the channels run ({@link #uplift}, {@code 0} on the flats),
 * which way each cell drains ({@link #down}), and the long-profile height
 * ({@link #height}).</p>
 */
public final class ReliefNetwork {

    private final ReliefTile tile;

    /**
     * Wraps the tile directly, so reads see its arrays as they are at the time of the call, not a
     * snapshot.
     */
    ReliefNetwork(ReliefTile tile) {
        this.tile = tile;
    }

    /** Whether {@code (cellX, cellZ)} is solved in this tile with a margin to spare. */
    public boolean holds(int cellX, int cellZ, int margin) {
        return tile.holds(cellX, cellZ, margin);
    }

    /** Uplift at a cell, never negative; {@code 0} outside lifted ground. */
    public float uplift(int cellX, int cellZ) {
        // Only gated on lifted, with no range check; pass only cells that holds accepts, since an
        // x past the edge lands in a neighbouring row.
        return tile.lifted ? tile.uplift[tile.index(cellX, cellZ)] : 0f;
    }

    /** Downhill direction of a cell, as an index into {@code ReliefTile.DX/DZ}; {@code -1} at an outlet. */
    public byte down(int cellX, int cellZ) {
        return tile.lifted ? tile.down[tile.index(cellX, cellZ)] : ReliefTile.OUTLET;
    }

    /** The channel long-profile height. */
    public float height(int cellX, int cellZ) {
        // Needs no lifted check: an unlifted tile has its base heights copied into height.
        return tile.height[tile.index(cellX, cellZ)];
    }
}
