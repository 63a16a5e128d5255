package com.brarora.atlas.worldgen.landform;

import com.brarora.atlas.worldgen.cache.LongObjectTable;

import org.jspecify.annotations.Nullable;

/**
 * Sparse discrete sites in deterministic world cells.
 *
 * <p>A site is produced from its cell alone by the {@link Survey}, so any column can derive its neighbourhood from the
 * seed without scanning or ordering anything.
 *
 * <p>Shared across threads. The survey result of each cell is filed once in a shared table, with an empty cell
 * stored as a sentinel so it is not surveyed again; each thread keeps a small direct-mapped cache in front of it.
 */
public final class SiteGrid<T> {
    /** Slots of the per-thread cache; a power of two, since the slot is a mask of the key's hash. */
    private static final int CACHE_SLOTS = 256;

    private static final Object NONE = new Object();

    /** Edge length of a cell. */
    private final int size;

    private final Survey<T> survey;

    /**
     * Survey results by packed cell key. {@code null} from the table means "not surveyed yet", so an empty cell is
     * stored as {@link #NONE}.
     */
    private final LongObjectTable<Object> surveyed = new LongObjectTable<>();

    /** Per-thread lossy cache in front of {@code surveyed}. */
    private final ThreadLocal<Cache> caches = ThreadLocal.withInitial(Cache::new);

    /** Cell edge in blocks. */
    public SiteGrid(int size, Survey<T> survey) {this.size = size;this.survey = survey;}

    public int size() {return size;}

    /**
     * The site of a cell, or {@code null} when the cell has none. The survey behind it runs once per cell rather than
     * once per call.
     */
    public @Nullable T site(int cellX, int cellZ) {
        // cellX fills the high 32 bits and cellZ the low 32. The mask stops a negative cellZ from
        // sign-extending over cellX, e.g. (1, -1) packs to 0x00000001_FFFFFFFF.
        long key = ((long) cellX << 32) ^ (cellZ & 0xFFFFFFFFL);
        Cache cache = caches.get();
        // Mixing first spreads neighbouring keys over the slots. The mask then gives 0..255
        // because CACHE_SLOTS is a power of two.
        int slot = (int) (mix(key) & (CACHE_SLOTS - 1));
        // Without the known flag, a fresh slot's zero key would falsely match cell (0, 0).
        if (cache.known[slot] && cache.keys[slot] == key) {
            Object held = cache.values[slot];
            return held == NONE ? null : (T) held;
        }
        Object shared = surveyed.get(key);
        if (shared == null) {
            // The survey may run twice under a race; the first answer filed is the only one handed out.
            T found = survey.survey(cellX, cellZ);
            Object fresh = found == null ? NONE : found;
            shared = surveyed.putIfAbsent(key, fresh);
            if (shared == null) shared = fresh;
        }
        // A collision overwrites the slot, so the cache is lossy. The table still holds the entry,
        // and the slot arrays belong to this thread alone.
        cache.keys[slot] = key;
        cache.values[slot] = shared;
        cache.known[slot] = true;
        return shared == NONE ? null : (T) shared;
    }

    /** The splitmix64 finaliser. */
    public static long mix(long z) {
        // Maps 0 to 0, so a zero input needs a salt or offset beforehand.
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Hash of a cell under a seed and a per-use salt. */
    public static long cellHash(long seed, long salt, int cellX, int cellZ) {
        // The int coordinates widen to long before multiplying, so large cells keep all 64 bits.
        return mix(seed ^ salt
                ^ (cellX * 0x9E3779B97F4A7C15L)
                ^ (cellZ * 0xC2B2AE3D27D4EB4FL));
    }

    /** The {@code n}-th independent draw in [0,1) from a hash. */
    public static double unit(long hash, int n) {
        // The top 53 bits times 2^-53 fill [0,1) with exact doubles and never reach 1. n + 1 keeps
        // draw 0 offset from the raw hash.
        return (mix(hash + 0x632BE59BD9B4E019L * (n + 1)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Produces the site of a cell, or {@code null} for none. Must depend on the cell alone; {@link #cellHash} derives
     * a per-cell hash for it.
     */
    @FunctionalInterface
    public interface Survey<T> {
        @Nullable T survey(int cellX, int cellZ);
    }

    private static final class Cache {
        final long[] keys = new long[CACHE_SLOTS];
        final Object[] values = new Object[CACHE_SLOTS];
        final boolean[] known = new boolean[CACHE_SLOTS];
    }
}
