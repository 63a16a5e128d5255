// Stand-in for Minecraft's WorldOptions: the options chosen for a new world; only its seed is used.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed) {
}
