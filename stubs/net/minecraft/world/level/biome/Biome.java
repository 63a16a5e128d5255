// Stand-in for Minecraft's Biome: a registry entry the biome source hands out; it carries no settings here.
package net.minecraft.world.level.biome;

public final class Biome {
}
