// Stand-in for Minecraft's StructurePiece: one box of a structure.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public class StructurePiece {

    private final BoundingBox box;

    public StructurePiece(BoundingBox box) {
        this.box = box;
    }

    public BoundingBox getBoundingBox() {
        return box;
    }

    /** Whether the box reaches within {@code margin} blocks of the chunk's area. */
    public boolean isCloseToChunk(ChunkPos chunk, int margin) {
        return box.maxX() >= chunk.getMinBlockX() - margin && box.minX() <= chunk.getMinBlockX() + 15 + margin
                && box.maxZ() >= chunk.getMinBlockZ() - margin && box.minZ() <= chunk.getMinBlockZ() + 15 + margin;
    }
}
