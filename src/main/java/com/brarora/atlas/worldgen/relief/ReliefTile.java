package com.brarora.atlas.worldgen.relief;

/**
 * One solved patch of the channel network: {@code tileCells} square, with an
 * apron of {@code apronCells} on every side.
 */
final class ReliefTile {

    /** No downhill direction: an outlet node. */
    static final byte OUTLET = -1;

    /**
     * Offsets for a direction index {@code 0..7}. {@code (index + 4) & 7} is the
     * opposite direction and {@code index & 1} is set on the diagonals.
     */
    static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Index 0 is +x, then each step turns toward +z; e.g. 1 is (1, 1) and its opposite 5 is (-1,
     * -1).
     */
    static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    /** Location in tile units. */
    final int tileX, tileZ;

    /** Absolute cell of the tile's local {@code (0, 0)}, i.e. {@code tileX * tileCells - apronCells}. */
    final int originCellX, originCellZ;

    /** Solved extent including both aprons: {@code tileCells + 2 * apronCells}. */
    final int size;

    final float[] uplift;
    final float[] height;
    final float[] area;

    final float[] narrows;

    final byte[] down;
    final byte[] main;

    /** {@code false} when no cell of this tile has uplift; heights are then the base. */
    boolean lifted;
    volatile long lastUsed;

    ReliefTile(int tileX, int tileZ, int tileCells, int apronCells) {
        this.tileX = tileX;
        this.tileZ = tileZ;
        this.size = tileCells + 2 * apronCells;
        // With tileCells 64 and apronCells 8, tile 2 starts at cell 120 and spans 80 cells.
        this.originCellX = tileX * tileCells - apronCells;
        this.originCellZ = tileZ * tileCells - apronCells;

        final int n = size * size;
        this.uplift = new float[n];
        this.height = new float[n];
        this.area = new float[n];
        this.narrows = new float[n];
        this.down = new byte[n];
        this.main = new byte[n];
    }

    int index(int cellX, int cellZ) {
        // Row-major local index with no range check.
        return (cellZ - originCellZ) * size + (cellX - originCellX);
    }

    boolean holds(int cellX, int cellZ, int margin) {
        final int x = cellX - originCellX;
        final int z = cellZ - originCellZ;
        // With size 80 and margin 8, local 8..71 pass on each axis.
        return x >= margin && z >= margin && x < size - margin && z < size - margin;
    }

    /** The local index a node drains into; not defined for an {@link #OUTLET}. */
    int receiver(int index) {
        final byte d = down[index];
        // For OUTLET, d is -1 and DX[-1] throws, so check the direction first.
        return index + DZ[d] * size + DX[d];
    }

    static long key(int tileX, int tileZ) {
        // Masking tileZ keeps a negative z from overwriting the upper half, so distinct pairs give
        // distinct keys.
        return ((long) tileX << 32) ^ (tileZ & 0xffff_ffffL);
    }
}
