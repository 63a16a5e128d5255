// Stand-in for Minecraft's WorldDimensions: the dimensions a new world is created with; only the
// overworld's generator is kept.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldDimensions(ChunkGenerator overworld) {

    /** The same dimensions with another overworld generator. */
    public WorldDimensions replaceOverworldGenerator(HolderLookup.Provider registries, ChunkGenerator generator) {
        return new WorldDimensions(generator);
    }
}
