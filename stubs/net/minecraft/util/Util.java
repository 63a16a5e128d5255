// Stand-in for Minecraft's Util: the monotonic clocks.
package net.minecraft.util;

public final class Util {

    private Util() {
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
