package com.brarora.atlas.worldgen.cache;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jspecify.annotations.Nullable;

/**
 * A lock-free-read, insert-only open-addressing table from packed {@code long} keys to {@code T}.
 *
 * <p>Lookups scan a contiguous {@link AtomicReferenceArray} with linear probing and touch no boxed keys,
 * so the hot path is a hash multiply, a shift and a probe. Writes are synchronized; growing builds a new
 * slot array and republishes it, so a reader always sees either the old array or a complete new one.</p>
 *
 * <p>Keys are never removed; entries live as long as the table does. {@link #get} reports a missing key
 * by returning {@code null}.</p>
 */
public final class LongObjectTable<T> {

    private record Entry<T>(long key, T value) {}

    private volatile AtomicReferenceArray<Entry<T>> slots;
    private int size;

    public LongObjectTable() {
        this(1024);
    }

    public LongObjectTable(int capacity) {
        int minimal = Math.max(16, capacity - 1);
        // Rounds up to a power of two, at least 32, so a mask can stand in for modulo. With
        // capacity 1024, highestOneBit(1023) is 512, giving 1024; with 1000, 999 also gives 1024.
        this.slots = new AtomicReferenceArray<>(Integer.highestOneBit(minimal) << 1);
    }

    public @Nullable T get(long key) {
        // Reads the volatile field once, so the whole probe walks one array even if a concurrent
        // grow publishes a new one.
        AtomicReferenceArray<Entry<T>> slots = this.slots;
        int mask = slots.length() - 1;
        int index = index(key, mask);
        while (true) {
            Entry<T> slot = slots.get(index);
            // An empty slot ends the probe. This is sound only because entries are never removed.
            // It always ends because the table is kept at most half full.
            if (slot == null) {
                return null;
            }
            if (slot.key == key) {
                return slot.value;
            }
            index = (index + 1) & mask;
        }
    }

    /** Stores {@code value} if {@code key} is absent and returns whatever is now stored. */
    public synchronized T putIfAbsent(long key, T value) {
        // Checking inside the lock means the same key is never stored twice.
        T held = get(key);
        if (held != null) {
            return held;
        }
        AtomicReferenceArray<Entry<T>> slots = this.slots;
        // Grows before the table would pass half full, so every probe chain still meets an empty
        // slot.
        if ((size + 1) * 2 > slots.length()) {
            slots = grow(slots);
        }
        place(slots, new Entry<>(key, value));
        size++;
        return value;
    }

    public synchronized int size() {
        return size;
    }

    private AtomicReferenceArray<Entry<T>> grow(AtomicReferenceArray<Entry<T>> old) {
        AtomicReferenceArray<Entry<T>> bigger = new AtomicReferenceArray<>(old.length() * 2);
        for (int i = 0; i < old.length(); i++) {
            Entry<T> slot = old.get(i);
            if (slot != null) {
                place(bigger, slot);
            }
        }
        // Published only after every entry is copied. The old array is never written again, so
        // readers still using it stay correct.
        this.slots = bigger;
        return bigger;
    }

    private static <T> void place(AtomicReferenceArray<Entry<T>> slots, Entry<T> entry) {
        int mask = slots.length() - 1;
        int index = index(entry.key, mask);
        while (slots.get(index) != null) {
            index = (index + 1) & mask;
        }
        slots.set(index, entry);
    }

    private static int index(long key, int mask) {
        // The multiply and the fold of the high half into the low half make the masked low bits
        // depend on the whole key.
        long mixed = key * 0x9E3779B97F4A7C15L;
        mixed ^= mixed >>> 32;
        return (int) mixed & mask;
    }
}
