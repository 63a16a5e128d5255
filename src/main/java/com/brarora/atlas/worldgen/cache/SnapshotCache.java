/*
 * Fixed-size, lossy cache from long keys to long values, shared between threads, with one entry
 * per hashed slot. A per-slot version counter is made odd while put writes and even afterwards,
 * and get rereads it to reject torn or replaced reads.
 */
package com.brarora.atlas.worldgen.cache;

import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.AtomicLongArray;

public final class SnapshotCache {

    /**
     * Returned by get on any miss, so it can never be stored as a value.
     */
    public static final long MISSING = Long.MIN_VALUE;

    private final AtomicLongArray versions;
    private final AtomicLongArray keys;
    private final AtomicLongArray values;
    /**
     * Slot count is a power of two, so masking picks a slot; slotsLog2 4 gives 16 slots and mask
     * 15.
     */
    private final int mask;

    public SnapshotCache(int slotsLog2) {
        if (slotsLog2 < 4 || slotsLog2 > 24) {
            throw new IllegalArgumentException("slotsLog2 must be within 4..24: " + slotsLog2);
        }
        int slots = 1 << slotsLog2;
        this.versions = new AtomicLongArray(slots);
        this.keys = new AtomicLongArray(slots);
        this.values = new AtomicLongArray(slots);
        this.mask = slots - 1;
    }

    public int capacity() {
        return mask + 1;
    }

    public long get(long key) {
        int slot = slot(key);
        long before = versions.getAcquire(slot);
        // An odd version means a writer is in progress; zero means the slot was never written.
        if (before == 0L || (before & 1L) != 0L) {
            return MISSING;
        }
        long k = keys.getOpaque(slot);
        long v = values.getOpaque(slot);
        // Orders the key and value loads before the version recheck, so a write that overlapped
        // them changes the version and yields MISSING.
        VarHandle.acquireFence();
        return versions.getOpaque(slot) == before && k == key ? v : MISSING;
    }

    public void put(long key, long value) {
        if (value == MISSING) {
            throw new IllegalArgumentException("MISSING cannot be stored");
        }
        int slot = slot(key);
        long version = versions.getOpaque(slot);
        // A busy slot or a lost CAS drops this put instead of waiting.
        if ((version & 1L) != 0L || !versions.compareAndSet(slot, version, version + 1L)) {
            return;
        }
        keys.setOpaque(slot, key);
        values.setOpaque(slot, value);
        // The release store publishes key and value before the version turns even again.
        versions.setRelease(slot, version + 2L);
    }

    public static long key(int x, int z) {
        // Masking z keeps its sign bits out of x's upper half.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private int slot(long key) {
        long h = key * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        return (int) (h >>> 32) & mask;
    }
}
