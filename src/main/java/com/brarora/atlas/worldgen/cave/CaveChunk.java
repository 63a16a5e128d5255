package com.brarora.atlas.worldgen.cave;

import java.util.Arrays;

/**
 * The carved block volume of one chunk plus per-column data the cave layer records for it: the open top
 * of each column, river bed, depth and flow, and which cells are worth ticking.
 *
 * <p>Instances are reused; the volume buffer is grown to the largest extent seen and never shrinks.</p>
 *
 * <p>States are single bytes: rock, air, lava, water and wall.</p>
 */
public final class CaveChunk {

    public static final byte ROCK = 0;
    public static final byte AIR = 1;
    public static final byte LAVA = 2;
    public static final byte WATER = 3;
    /** Impassable cave wall; not open. */
    public static final byte WALL = 4;

    /**
     * ROCK and WALL are the only closed states.
     */
    public static boolean isOpen(byte state) {
        return state == AIR || state == LAVA || state == WATER;
    }

    static final int AREA = 256;

    /** Grown to the largest chunk seen; never shrinks. */
    byte[] cells = new byte[0];
    /** Per-cell density, only when a caller asked to keep it. */
    float[] density = new float[0];
    /** Top of the current fill, so iteration never has to trust stale capacity. */
    int top = -61;

    boolean keepDensity;

    /** Per column: the column's open top y, or {@link Integer#MIN_VALUE}. */
    final int[] openTop = new int[AREA];
    /** Per column: the river bed y, or {@link Integer#MIN_VALUE} for a dry column. */
    final int[] riverTop = new int[AREA];
    /** Per column: how many cells the river reaches below {@link #riverTop}. */
    final int[] riverDepth = new int[AREA];
    /** Per column {@code 3 * (localZ << 4 | localX)}: downstream x, downstream z, speed. */
    final float[] riverFlow = new float[AREA * 3];

    /** Packed {@code x | z << 4 | (y + 60) << 8}. */
    int[] ticks = new int[64];
    int tickCount;

    /** Whether fills keep the per-cell density readable through {@link #density}. */
    public CaveChunk keepDensity(boolean keep) {
        this.keepDensity = keep;
        return this;
    }

    void reset(int topY) {
        this.top = topY;
        // Rows run from y = -60 up to topY inclusive, 256 cells each. With topY 3 that is 64 rows,
        // or 16384 cells. A top of -61 or lower gives an empty span.
        int span = Math.max(0, topY + 60 + 1) * AREA;
        if (cells.length < span) {
            // Sixteen spare layers let a slightly taller fill reuse the buffer.
            cells = new byte[span + AREA * 16];
        }
        // Only the live span is cleared. Cells beyond it keep stale data, which is why every
        // reader bounds y by top.
        Arrays.fill(cells, 0, span, ROCK);
        if (keepDensity && density.length < span) {
            // The density buffer is sized here but not cleared.
            density = new float[span + AREA * 16];
        }
        Arrays.fill(openTop, Integer.MIN_VALUE);
        Arrays.fill(riverTop, Integer.MIN_VALUE);
        Arrays.fill(riverFlow, 0f);
        // The tick buffer keeps its grown capacity; only the count restarts.
        tickCount = 0;
    }

    static int index(int localX, int y, int localZ) {
        // Each y layer is a 256-cell block with x in the low 4 bits and z in the next 4. For
        // example, (3, -59, 2) maps to 256 + 32 + 3 = 291.
        return ((y + 60) << 8) | (localZ << 4) | localX;
    }

    public int top() {
        return top;
    }

    /** {@link #ROCK} above {@link #top()} and below the floor. */
    public byte at(int localX, int y, int localZ) {
        if (y < CaveEngine.FLOOR_Y || y > top) {
            return ROCK;
        }
        // Masking wraps local coordinates into 0..15 instead of indexing outside the column.
        return cells[index(localX & 15, y, localZ & 15)];
    }

    /** Per-cell density; only valid when {@link #keepDensity} was set for this fill, otherwise 64. */
    public float density(int localX, int y, int localZ) {
        if (!keepDensity || y < CaveEngine.FLOOR_Y || y > top) {
            return CaveEngine.SOLID;
        }
        return density[index(localX & 15, y, localZ & 15)];
    }

    public boolean anyOpen(int fromY, int toY) {
        int from = Math.max(fromY, CaveEngine.FLOOR_Y);
        int to = Math.min(toY, top);
        if (from > to) {
            return false;
        }
        // Whole layers are contiguous, so from..to is one unbroken index range. Any state but ROCK
        // counts here, WALL included, unlike isOpen.
        int i = index(0, from, 0);
        int end = index(15, to, 15);
        for (; i <= end; i++) {
            if (cells[i] != ROCK) {
                return true;
            }
        }
        return false;
    }

    /** The open top of this column, or {@link Integer#MIN_VALUE} if none was recorded. */
    public int openTop(int localX, int localZ) {
        // Column index is localZ << 4 | localX, the low byte of the cell index.
        return openTop[((localZ & 15) << 4) | (localX & 15)];
    }

    /** The river bed of this column, or {@link Integer#MIN_VALUE} if no river crosses it. */
    public int riverTop(int localX, int localZ) {
        return riverTop[((localZ & 15) << 4) | (localX & 15)];
    }

    /** How many cells this chunk's river reaches below {@link #riverTop}. */
    public int riverDepth(int localX, int localZ) {
        return riverDepth[((localZ & 15) << 4) | (localX & 15)];
    }

    /** The downstream direction at a column, or zero when no river crosses it. */
    public float riverFlowX(int localX, int localZ) {
        // Three floats per column: x at offset 0, z at 1, speed at 2.
        return riverFlow[3 * (((localZ & 15) << 4) | (localX & 15))];
    }

    public float riverFlowZ(int localX, int localZ) {
        return riverFlow[3 * (((localZ & 15) << 4) | (localX & 15)) + 1];
    }

    /** River flow speed at a column, zero when dry. */
    public float riverSpeed(int localX, int localZ) {
        return riverFlow[3 * (((localZ & 15) << 4) | (localX & 15)) + 2];
    }

    public int tickCount() {
        return tickCount;
    }

    public int tickX(int i) {
        return ticks[i] & 15;
    }

    public int tickZ(int i) {
        return (ticks[i] >> 4) & 15;
    }

    public int tickY(int i) {
        return (ticks[i] >> 8) - 60;
    }

    void addTick(int localX, int y, int localZ) {
        if (tickCount == ticks.length) {
            // Doubles when full, so appends stay amortised constant time.
            ticks = Arrays.copyOf(ticks, ticks.length * 2);
        }
        ticks[tickCount++] = packTick(localX, y, localZ);
    }

    private static int packTick(int localX, int y, int localZ) {
        // Same layout as index. tickY shifts back and subtracts 60, so y may run from -60 upward.
        return (y + 60) << 8 | localZ << 4 | localX;
    }
}
