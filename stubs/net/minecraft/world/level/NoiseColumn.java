// Stand-in for Minecraft's NoiseColumn: one column of block states from a generator, bottom first.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NoiseColumn {

    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    /** The state at a height; air outside the column. */
    public BlockState getBlock(int y) {
        int index = y - minY;
        return index < 0 || index >= column.length ? Blocks.AIR.defaultBlockState() : column[index];
    }
}
