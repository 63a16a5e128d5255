// Stand-in for Minecraft's WorldgenRandom: a random source reseeded per chunk for generation steps.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {

    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    /** Seeds from the world seed and a chunk corner, so each chunk gets its own fixed sequence. */
    public long setDecorationSeed(long levelSeed, int minBlockX, int minBlockZ) {
        setSeed(levelSeed);
        long a = nextLong() | 1L;
        long b = nextLong() | 1L;
        long seed = minBlockX * a + minBlockZ * b ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    @Override
    public void setSeed(long seed) {
        source.setSeed(seed);
    }

    @Override
    public int nextInt(int bound) {
        return source.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return source.nextLong();
    }

    @Override
    public double nextDouble() {
        return source.nextDouble();
    }
}
