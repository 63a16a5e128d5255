// Stand-in for Minecraft's NaturalSpawner: this stand-in has no mobs, so nothing is spawned.
package net.minecraft.world.level;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

public final class NaturalSpawner {

    private NaturalSpawner() {
    }

    public static void spawnMobsForChunkGeneration(WorldGenLevel level, Holder<Biome> biome, ChunkPos chunk,
                                                   RandomSource random) {
    }
}
