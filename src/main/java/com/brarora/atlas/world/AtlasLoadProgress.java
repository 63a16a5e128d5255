package com.brarora.atlas.world;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.jspecify.annotations.Nullable;

/**
 * Where the pre-generation stands, for the loading screen to show.
 *
 * <p>Counts how many chunks have passed each generation stage while a pregeneration runs.
 */
public final class AtlasLoadProgress {

    /** The stages, in the order a column passes them. */
    public enum Stage {
        TERRAIN, RIVERS, CAVES, COVER
    }

    private static final Stage[] STAGES = Stage.values();

    /**
     * Counts are atomic so that marks made at the same moment are not lost.
     */
    private static final AtomicIntegerArray DONE = new AtomicIntegerArray(STAGES.length);

    private static volatile boolean running;
    private static volatile int total;
    private static volatile int ready;

    private AtlasLoadProgress() {
    }

    /**
     * Counts and total are set before running turns true. A reader that sees running then sees
     * this run's total.
     */
    static void begin(int chunksToLoad) {
        for (int stage = 0; stage < STAGES.length; stage++) {
            DONE.set(stage, 0);
        }
        ready = 0;
        total = chunksToLoad;
        running = true;
    }

    static void ready(int loaded) {
        ready = loaded;
    }

    static void end() {
        running = false;
    }

    static void mark(Stage stage) {
        // Marks made while no pregeneration runs are dropped.
        if (running) {
            DONE.incrementAndGet(stage.ordinal());
        }
    }

    public static boolean running() {
        return running;
    }

    public static int total() {
        return total;
    }

    /** Chunks loaded so far, capped at the total. */
    public static int ready() {
        return Math.min(ready, total);
    }

    /** How far one stage has come. */
    public static int done(Stage stage) {
        return Math.min(DONE.get(stage.ordinal()), total);
    }

    /** The first stage that has not yet passed every chunk, or null when they are all done. */
    public static @Nullable Stage current() {
        // Total is read once so every stage is compared against the same value. With a total of 0,
        // no stage is below it, and null comes back.
        int all = total;
        for (Stage stage : STAGES) {
            if (DONE.get(stage.ordinal()) < all) {
                return stage;
            }
        }
        return null;
    }
}
