// Stand-in for Minecraft's Beardifier: the density structures add around their pieces. Here a piece
// carves (-1) inside its box and leaves the rest (0); EMPTY stands for a chunk without structures.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public final class Beardifier implements DensityFunction {

    public static final Beardifier EMPTY = new Beardifier(List.of());

    private final List<BoundingBox> boxes;

    private Beardifier(List<BoundingBox> boxes) {
        this.boxes = boxes;
    }

    public static Beardifier forStructuresInChunk(StructureManager structures, ChunkPos chunk) {
        List<BoundingBox> boxes = structures.startsForStructure(chunk, structure -> true).stream()
                .flatMap(start -> start.getPieces().stream())
                .filter(piece -> piece.isCloseToChunk(chunk, 12))
                .map(StructurePiece::getBoundingBox)
                .toList();
        return boxes.isEmpty() ? EMPTY : new Beardifier(boxes);
    }

    @Override
    public double compute(FunctionContext at) {
        for (BoundingBox box : boxes) {
            if (box.isInside(at.blockX(), at.blockY(), at.blockZ())) {
                return -1.0;
            }
        }
        return 0.0;
    }
}
