package com.brarora.atlas.worldgen.river;

import java.util.Arrays;
import java.util.Objects;

/**
 * A chunk's current map: for each of its columns, the direction the water flows, how fast, and
 * the vertical band the flowing water occupies.
 *
 * <h2>Layout</h2>
 *
 * Column-indexed, {@code localZ*16 + localX}, {@value #STRIDE} bytes per column:
 *
 * <pre>
 *   0  flow x   signed, direction scaled to ±127  (÷127 to read back)
 *   1  flow z   signed, same scale
 *   2  speed    0 none, else speed step = round(speed / 0.01), clamped to 1..255
 *   3  depth    number of blocks the flowing band reaches down from its top, clamped to 1..255
 *   4..5 topY   big-endian signed: the top block of the flowing band
 * </pre>
 */
public final class ChunkCurrents {

    static final int STRIDE = 6;
    static final int COLUMNS = 16 * 16;
    /** The speed step: a byte counts 0.01 units of speed. */
    private static final float SPEED_STEP = 0.01f;

    /** Headings per full turn that {@link #heading} can return. */
    public static final int HEADINGS = 256;
    /** Distinct speed steps a column can persist. */
    public static final int SPEEDS = 256;

    private final byte[] data;
    /** Per-column direction as a heading byte, derived once from the data. */
    private final byte[] headings = new byte[COLUMNS];
    private final int lowestY;
    private final int highestY;

    private ChunkCurrents(byte[] data) {
        this.data = data;
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int column = 0; column < COLUMNS; column++) {
            int c = column * STRIDE;
            // A speed byte of 0 marks a column with no current; it keeps heading 0 and stays out
            // of the vertical bounds.
            if (data[c + 2] == 0) continue;
            int top = topY(c);
            // The band runs from top - depth + 1 up to top; for example, top 70 and depth 3 give
            // blocks 68..70.
            lowest = Math.min(lowest, top - (data[c + 3] & 0xff) + 1);
            highest = Math.max(highest, top);
            double angle = Math.atan2(data[c + 1], data[c]);
            // The angle is turned into 256 steps per turn and wrapped into 0..255. For example,
            // flow (0, 127) gives 64 and flow (0, -127) gives -64, which wraps to 192.
            headings[column] = (byte) Math.floorMod(Math.round(angle / (Math.PI * 2) * HEADINGS), HEADINGS);
        }
        // With no flowing column, lowestY stays Integer.MAX_VALUE and highestY stays
        // Integer.MIN_VALUE, so lowestY > highestY.
        this.lowestY = lowest;
        this.highestY = highest;
    }

    /** Reads the bytes produced by {@link #toBytes}; rejects any other length. */
    public static ChunkCurrents fromBytes(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        if (bytes.length != COLUMNS * STRIDE) {
            throw new IllegalArgumentException(
                    "expected " + (COLUMNS * STRIDE) + " bytes, got " + bytes.length);
        }
        // Copied so the headings and bounds derived in the constructor keep matching the data,
        // whatever the caller later does to its array.
        return new ChunkCurrents(bytes.clone());
    }

    public byte[] toBytes() {
        // Copied for the same reason: outside writes must not desync the data from its derived
        // fields.
        return data.clone();
    }

    /** Whether block {@code y} of this column lies inside the column's flowing band. */
    public boolean flowsAt(int localX, int y, int localZ) {
        int c = column(localX, localZ);
        if (data[c + 2] == 0) return false;
        int top = topY(c);
        return y <= top && y > top - (data[c + 3] & 0xff);
    }

    private int topY(int c) {
        // The cast to short restores the sign. Only the low 16 bits of topY survive, so -5 is
        // stored as 0xFF 0xFB and reads back as -5.
        return (short) ((data[c + 4] & 0xff) << 8 | (data[c + 5] & 0xff));
    }

    /** The lowest block any column's flowing band reaches. */
    public int lowestY() {
        return lowestY;
    }

    /** The highest block any column's flowing band reaches. */
    public int highestY() {
        return highestY;
    }

    /**
     * The direction as a heading (256 steps/turn, 0 = +x, increasing toward +z). Precomputed so a
     * read needs no trigonometry.
     */
    public int heading(int localX, int localZ) {
        // The & 15 wraps coordinates into the chunk, so -1 reads column 15 and 17 reads column 1.
        return headings[(localZ & 15) << 4 | (localX & 15)] & 0xff;
    }

    /** The column's speed step; 0 where nothing flows. {@link #speedOf} states it in units. */
    public int speedStep(int localX, int localZ) {
        return data[column(localX, localZ) + 2] & 0xff;
    }

    public static float speedOf(int speedStep) {
        return speedStep * SPEED_STEP;
    }

    public float directionX(int localX, int localZ) {
        return data[column(localX, localZ)] / 127f;
    }

    public float directionZ(int localX, int localZ) {
        return data[column(localX, localZ) + 1] / 127f;
    }

    public float speed(int localX, int localZ) {
        return speedOf(speedStep(localX, localZ));
    }

    private static int column(int localX, int localZ) {
        return ((localZ & 15) << 4 | (localX & 15)) * STRIDE;
    }

    @Override public boolean equals(Object other) {
        // Only the raw bytes are compared, since headings and bounds are derived from them.
        return other instanceof ChunkCurrents currents && Arrays.equals(data, currents.data);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(data);
    }

    /** Fills a column map, quantising each value into the stored byte layout as it is set. */
    public static final class Builder {
        private final byte[] data = new byte[COLUMNS * STRIDE];
        private boolean any;

        public Builder clear() {
            Arrays.fill(data, (byte) 0);
            any = false;
            return this;
        }

        public void set(int localX, int localZ, float flowX, float flowZ,
                        float speed, int topY, int depth) {
            int c = column(localX, localZ);
            // Direction is clamped to ±1 first; 0.5 becomes round(63.5) = 64.
            data[c] = (byte) Math.round(Math.clamp(flowX, -1f, 1f) * 127);
            data[c + 1] = (byte) Math.round(Math.clamp(flowZ, -1f, 1f) * 127);
            // At least one step: step 0 marks a column with no current at all.
            data[c + 2] = (byte) Math.clamp(Math.round(speed / SPEED_STEP), 1, 255);
            data[c + 3] = (byte) Math.clamp(depth, 1, 255);
            // A topY outside the short range keeps only its low 16 bits and reads back wrapped.
            data[c + 4] = (byte) (topY >> 8);
            data[c + 5] = (byte) topY;
            any = true;
        }

        public boolean isEmpty() {
            return !any;
        }

        public ChunkCurrents build() {
            // Copied so this builder can keep being filled or cleared without touching the built
            // map.
            return new ChunkCurrents(data.clone());
        }
    }
}
