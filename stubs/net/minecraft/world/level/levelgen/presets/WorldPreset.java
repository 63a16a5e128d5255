// Stand-in for Minecraft's WorldPreset: an entry of the world-type list, making a world's dimensions.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public record WorldPreset(WorldDimensions createWorldDimensions) {
}
