package com.brarora.atlas.worldgen.river;

import java.util.Arrays;

/**
 * One tile of {@link WatershedEngine}'s routed surface. The grid is the owned
 * cells plus a ring of apron cells around them, so a flow path near the owned
 * block can be followed beyond its edge.
 */
final class WatershedTile
{
    /** Whether ground lies at least a block below the sea level. */
    static boolean underSea(float ground, float sea)
    {
        // Ground exactly one block below sea level counts as under the sea.
        return ground <= sea - 1.0f;
    }

    /** Receiver codes are the clockwise D8 neighbour, or {@code -1} at the outlet. */
    static final byte OUTLET = -1;

    /** The eight D8 neighbour offsets, clockwise from east. */
    static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] DZ = {0, 1, 1, 1, 0, -1, -1, -1};

    final int tileX;
    final int tileZ;

    /** Terrain cell index of this tile's first routed cell. */
    final int originCellX;
    final int originCellZ;

    final int size;

    /** Terrain-cell spans owned by this tile, independent of the apron. */
    final int ownedMinX;
    final int ownedMinZ;
    final int ownedMaxX;
    final int ownedMaxZ;

    /** Depression-filled surface used to route water. */
    final float[] filled;
    /** Distance to the nearest sea cell; {@link #FAR_FROM_SEA} if none. */
    final short[] toSea;
    /**
     * The largest short value, so it is never smaller than a real distance.
     */
    static final short FAR_FROM_SEA = 32767;
    /** Routed cells upstream of each cell, including itself. */
    final int[] accumulation;
    /** D8 receiver code for each cell. */
    final byte[] downstream;

    /** The bed a channel is found at, replacing the ground under it. */
    final float[] level;

    /** Cells that carry water. */
    final boolean[] river;

    /** Trunk-channel flag for each cell. */
    final boolean[] trunk;

    /** Brook classification state for each cell. */
    final byte[] brookState;

    /** Spring marker for each cell. */
    final byte[] spring;

    /** Mouth key for each cell, {@code -1} where none. */
    final short[] mouth;

    /** Source code of each cell: a kind in the low bits plus the {@link #TARN} flag. */
    final byte[] source;

    /** High bit of {@link #source}, outside the kind field. */
    static final byte TARN = -128;

    /** Four low bits of {@link #source} select the source kind. */
    static final int SOURCE_KIND = 0x0F;

    /**
     * Quantized head rise in units of {@link #HEAD_RISE_UNIT}; {@code -1}
     * where unset.
     */
    final short[] headRise;

    /** Height per {@link #headRise} unit. */
    static final float HEAD_RISE_UNIT = 64.0f;

    /** Last access stamp, for cache eviction. */
    volatile long lastUsed;

    WatershedTile(int tileX, int tileZ, WatershedSettings settings)
    {
        this.tileX = tileX;
        this.tileZ = tileZ;
        this.size = settings.windowCells();
        // Owned spans are half-open: max is exclusive. With defaults, tile (1, 0) owns X 64..127
        // and its window starts at cell X 0.
        this.ownedMinX = tileX * settings.tileCells();
        this.ownedMinZ = tileZ * settings.tileCells();
        this.ownedMaxX = ownedMinX + settings.tileCells();
        this.ownedMaxZ = ownedMinZ + settings.tileCells();
        this.originCellX = ownedMinX - settings.apronCells();
        this.originCellZ = ownedMinZ - settings.apronCells();

        int cells = size * size;
        this.filled = new float[cells];
        this.toSea = new short[cells];
        this.accumulation = new int[cells];
        this.downstream = new byte[cells];
        this.level = new float[cells];
        this.river = new boolean[cells];
        this.trunk = new boolean[cells];
        this.brookState = new byte[cells];
        this.spring = new byte[cells];
        this.mouth = new short[cells];
        // Every cell starts with no mouth, because the array default of 0 would otherwise read as
        // a key.
        Arrays.fill(mouth, (short) -1);
        this.source = new byte[cells];
        this.headRise = new short[cells];
        // Every cell starts as unset, because 0 would otherwise read as a real rise of zero units.
        Arrays.fill(headRise, (short) -1);
    }

    /** Whether the cell's source carries the {@link #TARN} flag. */
    boolean tarn(int index)
    {
        // The byte widens with its sign, so the masked result is nonzero exactly when bit 7 of the
        // source is set.
        return (source[index] & TARN) != 0;
    }

    int index(int cellX, int cellZ)
    {
        // Row-major with Z as the row. The cell must lie within the window [origin, origin + size)
        // on both axes.
        return (cellZ - originCellZ) * size + (cellX - originCellX);
    }

    /**
     * Blend weight for a cell: one in the owned area, fading to zero over
     * {@code fadeCells} beyond it.
     */
    float weight(int cellX, int cellZ, int fadeCells)
    {
        // Chebyshev distance outside the owned block; ownedMax is exclusive, hence the -1.
        // Example: 6 cells past the edge with fadeCells 24 gives 1 - 6/24 = 0.75.
        int outX = Math.max(Math.max(ownedMinX - cellX, cellX - (ownedMaxX - 1)), 0);
        int outZ = Math.max(Math.max(ownedMinZ - cellZ, cellZ - (ownedMaxZ - 1)), 0);
        int out = Math.max(outX, outZ);
        return out >= fadeCells ? 0.0f : 1.0f - (float)out / fadeCells;
    }

    static long key(int tileX, int tileZ)
    {
        // The mask stops a negative tileZ from sign-extending into the high word that holds tileX.
        return ((long)tileX << 32) ^ (tileZ & 0xFFFFFFFFL);
    }
}
