// Stand-in for Minecraft's ChunkGeneratorStructureState: where structures may start in a world. This
// stand-in places no structures, so it only keeps the seed and noise state it was made for.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.levelgen.RandomState;

public record ChunkGeneratorStructureState(RandomState randomState, long levelSeed) {
}
