// Stand-in for Minecraft's StructureManager: holds the structure starts the host places in a level, as
// the game's structure step does before the noise step. No structure is generated here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public final class StructureManager {

    private final List<StructureStart> starts = new ArrayList<>();

    /** Places a start in the level. */
    public void addStart(StructureStart start) {
        starts.add(start);
    }

    /** The starts of the accepted structures that have a piece in the chunk. */
    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> accepted) {
        return starts.stream().filter(start -> accepted.test(start.getStructure())
                && start.getPieces().stream().anyMatch(piece -> piece.isCloseToChunk(chunk, 0))).toList();
    }
}
