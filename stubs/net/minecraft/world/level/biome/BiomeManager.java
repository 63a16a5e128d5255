// Stand-in for Minecraft's BiomeManager: biome lookups for carvers. No carver here reads biomes, so it
// only keeps the source and seed it was made for.
package net.minecraft.world.level.biome;

public record BiomeManager(BiomeSource source, long seed) {
}
