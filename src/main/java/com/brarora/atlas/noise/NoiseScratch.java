package com.brarora.atlas.noise;

/** Per-thread scratch buffers for noise sampling, so sampling a column creates no garbage. */
public final class NoiseScratch {

    /** How many separate buffers each thread keeps. */
    public static final int SLOTS = 10;

    /** Columns in one chunk; the smallest size a buffer is made with. */
    public static final int CHUNK_AREA = 16 * 16;

    /**
     * One instance per thread, so no buffer is ever shared between threads and none needs locking.
     */
    private static final ThreadLocal<NoiseScratch> CURRENT = ThreadLocal.withInitial(NoiseScratch::new);

    private final float[][] buffers = new float[SLOTS][];

    private NoiseScratch() {
    }

    /** The scratch for the calling thread. Each thread gets its own. */
    public static NoiseScratch current() {
        return CURRENT.get();
    }

    /** A buffer of at least {@code minLength} floats, reused across calls. */
    public float[] floats(int slot, int minLength) {
        // The slot must lie in 0 to SLOTS - 1. Two callers on one thread using the same slot get
        // the same array.
        float[] buffer = this.buffers[slot];
        if (buffer == null || buffer.length < minLength) {
            // Buffers only grow and keep stale contents. For example, minLength 100 still gives
            // 256 floats.
            buffer = new float[Math.max(minLength, CHUNK_AREA)];
            this.buffers[slot] = buffer;
        }
        return buffer;
    }

    /** A chunk-sized buffer. */
    public float[] chunk(int slot) {
        return floats(slot, CHUNK_AREA);
    }
}
