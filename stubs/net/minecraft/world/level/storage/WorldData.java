// Stand-in for Minecraft's WorldData: a save's data; here only the overworld's level data.
package net.minecraft.world.level.storage;

public record WorldData(ServerLevelData overworldData) {
}
