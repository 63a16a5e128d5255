package com.brarora.atlas.client;

import java.util.Arrays;

/**
 * The terrain table that cloud rendering culls against: one past the highest motion-blocking
 * block under every 8×8 quarter of each loaded client chunk, packed 16 bits per quarter.
 */
public final class CloudTerrain {

    /** Side of a cloud cell, in blocks. */
    public static final double CELL = 12.0;

    /** Marks an empty slot, and a chunk with no record. */
    private static final long UNKNOWN = Long.MIN_VALUE;

    /** Added to heights so they pack into 16 unsigned bits. */
    private static final int OFFSET = 32768;

    /** Minimum time between rebuilds, in the units of {@code now}. */
    private static final long REBUILD_INTERVAL = 250_000_000L;

    private static final CloudTerrain INSTANCE = new CloudTerrain();

    private final QuarterTable quarters = new QuarterTable();

    /** max over {@link #quarters}, never shrunk: stale makes the cull conservative, not wrong. */
    private int tallest = Integer.MIN_VALUE;

    /** The cloud bottom last passed to {@link #needsRebuild}. */
    private float cloudBottom = Float.POSITIVE_INFINITY;

    private boolean changed;
    private long lastRebuild;

    CloudTerrain() {}

    public static CloudTerrain get() {
        return INSTANCE;
    }

    /**
     * Records a chunk's column heights, reduced to the highest block under each of its
     * four quarters.
     *
     * @param tops the motion-blocking top per column, index {@code z*16+x}
     */
    public void chunkLoaded(int chunkX, int chunkZ, int[] tops) {
        long packed = 0;
        int highest = Integer.MIN_VALUE;

        for (int quarter = 0; quarter < 4; quarter++) {
            // Bit 0 of quarter picks the x half and bit 1 the z half. Quarter 3 covers x 8..15, z
            // 8..15.
            int x0 = (quarter & 1) << 3;
            int z0 = (quarter >> 1) << 3;

            int max = Integer.MIN_VALUE;
            for (int z = z0; z < z0 + 8; z++) {
                for (int x = x0; x < x0 + 8; x++) {
                    max = Math.max(max, tops[(z << 4) | x]);
                }
            }

            // Clamped to what 16 offset bits can hold.
            int reach = Math.clamp(max + 1, -OFFSET, Short.MAX_VALUE);
            // Each quarter takes 16 bits, at shifts 0, 16, 32 and 48. Example: a top of 319 gives
            // reach 320, stored as 33088.
            packed |= (long) (reach + OFFSET) << (quarter << 4);
            highest = Math.max(highest, reach);
        }

        quarters.put(key(chunkX, chunkZ), packed);
        tallest = Math.max(tallest, highest);
        // Only terrain rising above the last cloud bottom flags a rebuild. Before the first
        // needsRebuild call the bottom is infinite, so nothing is flagged.
        if (highest > cloudBottom) {
            changed = true;
        }
    }

    public void chunkUnloaded(int chunkX, int chunkZ) {
        // tallest is not lowered here; a stale maximum only costs extra lookups in buried.
        quarters.remove(key(chunkX, chunkZ));
    }

    public void clear() {
        quarters.clear();
        tallest = Integer.MIN_VALUE;
        changed = false;
    }

    /**
     * Stores the current cloud bottom and reports whether terrain above it arrived since the
     * last rebuild, at most once per {@link #REBUILD_INTERVAL}.
     */
    public boolean needsRebuild(float cloudBottom, long now) {
        this.cloudBottom = cloudBottom;
        // Changes that arrive inside the interval stay flagged and are reported by a later call.
        if (!changed || now - lastRebuild < REBUILD_INTERVAL) {
            return false;
        }
        changed = false;
        lastRebuild = now;
        return true;
    }

    /**
     * Whether any recorded quarter around this cloud cell reaches above {@code bottom}.
     *
     * <p>A chunk with no record never hides clouds.
     */
    public boolean buried(double x0, double z0, float bottom) {
        // Every recorded quarter is at or below tallest, so none can reach above bottom.
        if (tallest <= bottom) {
            return false;
        }

        // The scan spans x0 − CELL to x0 + CELL and z0 to z0 + CELL. The 0.001 stops an edge lying
        // exactly on a quarter boundary from pulling in the next quarter. The >> 3 divides by 8
        // rounding down, so −24 gives −3.
        int qx0 = (int) Math.floor(x0 - CELL) >> 3;
        int qx1 = (int) Math.floor(x0 + CELL - 0.001) >> 3;
        int qz0 = (int) Math.floor(z0) >> 3;
        int qz1 = (int) Math.floor(z0 + CELL - 0.001) >> 3;

        long lastKey = Long.MIN_VALUE;
        long packed = UNKNOWN;

        for (int qz = qz0; qz <= qz1; qz++) {
            for (int qx = qx0; qx <= qx1; qx++) {
                // `>> 1` floors negative quarters into their chunk, which `/` would not.
                long key = key(qx >> 1, qz >> 1);
                // Neighbouring quarters usually share a chunk, so the last lookup is reused.
                if (key != lastKey) {
                    lastKey = key;
                    packed = quarters.get(key);
                }
                if (packed == UNKNOWN) {
                    continue;
                }

                int quarter = (qx & 1) | ((qz & 1) << 1);
                // This is an unsigned 16-bit read with the offset then removed: 33088 gives back
                // 320.
                int reach = (int) ((packed >>> (quarter << 4)) & 0xFFFFL) - OFFSET;
                if (reach > bottom) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long key(int chunkX, int chunkZ) {
        // Masking chunkZ stops its sign extension from overwriting the chunkX half.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * An open-addressed table from packed chunk coordinates to per-quarter terrain heights,
     * kept on primitive arrays so lookups do not box.
     */
    private static final class QuarterTable {

        /**
         * Capacity must stay a power of two, because slot and the probes mask with length − 1.
         */
        private long[] keys = emptyKeys(1024);
        private long[] values = new long[1024];
        private int size;

        private static long[] emptyKeys(int capacity) {
            long[] keys = new long[capacity];
            Arrays.fill(keys, UNKNOWN);
            return keys;
        }

        private int slot(long key) {
            // Multiplying spreads every key bit into the high bits, which the shift then selects.
            long h = key * 0x9E3779B97F4A7C15L;
            return (int) (h >>> 40) & (keys.length - 1);
        }

        long get(long key) {
            int mask = keys.length - 1;
            int i = slot(key);
            // This loop terminates because put keeps the table at most half full, so an empty slot
            // always exists.
            for (; ; i = (i + 1) & mask) {
                long stored = keys[i];
                if (stored == key) {
                    return values[i];
                }
                if (stored == UNKNOWN) {
                    return UNKNOWN;
                }
            }
        }

        void put(long key, long value) {
            // Grows before inserting, even when the key is already present, so at most 512 of 1024
            // slots are ever filled.
            if ((size + 1) * 2 > keys.length) {
                grow();
            }
            int mask = keys.length - 1;
            int i = slot(key);
            for (; ; i = (i + 1) & mask) {
                long stored = keys[i];
                if (stored == key) {
                    values[i] = value;
                    return;
                }
                if (stored == UNKNOWN) {
                    keys[i] = key;
                    values[i] = value;
                    size++;
                    return;
                }
            }
        }

        /** Backward-shift deletion, no tombstones. */
        void remove(long key) {
            int mask = keys.length - 1;
            int i = slot(key);
            for (; ; i = (i + 1) & mask) {
                if (keys[i] == key) {
                    break;
                }
                if (keys[i] == UNKNOWN) {
                    return;
                }
            }

            int hole = i;
            // Entries later in the run may move back into the hole, so later lookups never stop
            // early at an empty slot.
            for (int j = (hole + 1) & mask; keys[j] != UNKNOWN; j = (j + 1) & mask) {
                int home = slot(keys[j]);

                // An entry whose home lies after the hole cannot move back into it.
                boolean between = hole <= j ? (hole < home && home <= j) : (hole < home || home <= j);
                if (between) {
                    continue;
                }

                keys[hole] = keys[j];
                values[hole] = values[j];
                hole = j;
            }
            keys[hole] = UNKNOWN;
            size--;
        }

        void clear() {
            // Values need no reset, because a slot counts only through its key.
            Arrays.fill(keys, UNKNOWN);
            size = 0;
        }

        private void grow() {
            long[] oldKeys = keys;
            long[] oldValues = values;
            keys = emptyKeys(oldKeys.length * 2);
            values = new long[oldKeys.length * 2];
            // Reset because put counts each entry again.
            size = 0;
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldKeys[i] != UNKNOWN) {
                    put(oldKeys[i], oldValues[i]);
                }
            }
        }
    }
}
