// Stand-in for Minecraft's RandomSupport: seeds that differ on every call.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

public final class RandomSupport {

    private static final AtomicLong UNIQUIFIER = new AtomicLong(0x5DEECE66DL);

    private RandomSupport() {
    }

    public static long generateUniqueSeed() {
        return UNIQUIFIER.addAndGet(0x9E3779B97F4A7C15L) ^ System.nanoTime();
    }
}
