// Stand-in for Minecraft's PalettedContainer: 16 x 16 x 16 values. It holds a single value until a
// cell differs, then one id per cell through its strategy. acquire/release guard the unchecked writes.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.jspecify.annotations.Nullable;

public class PalettedContainer<T> {

    private final Strategy<T> strategy;
    private final ReentrantLock lock = new ReentrantLock();
    private T single;
    private short @Nullable [] ids;

    public PalettedContainer(T value, Strategy<T> strategy) {
        this.single = value;
        this.strategy = strategy;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public T get(int x, int y, int z) {
        short[] cells = ids;
        return cells == null ? single : strategy.byId(cells[index(x, y, z)]);
    }

    public T getAndSet(int x, int y, int z, T value) {
        acquire();
        try {
            return getAndSetUnchecked(x, y, z, value);
        } finally {
            release();
        }
    }

    /** Writes without taking the lock; the caller holds it through {@link #acquire}. */
    public T getAndSetUnchecked(int x, int y, int z, T value) {
        if (ids == null) {
            if (value == single) {
                return value;
            }
            short[] cells = new short[4096];
            Arrays.fill(cells, (short) strategy.id(single));
            ids = cells;
        }
        int index = index(x, y, z);
        T previous = strategy.byId(ids[index]);
        ids[index] = (short) strategy.id(value);
        return previous;
    }

    public void acquire() {
        lock.lock();
    }

    public void release() {
        lock.unlock();
    }
}
