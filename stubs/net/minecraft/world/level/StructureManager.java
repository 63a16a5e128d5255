// Stand-in for Minecraft's StructureManager: this world has no structures, so no chunk has a start.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class StructureManager {

    /** The starts of the accepted structures touching a chunk. */
    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> accepted) {
        return List.of();
    }
}
