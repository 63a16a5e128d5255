// Stand-in for Minecraft's QuartPos: biome cells are 4 blocks wide.
package net.minecraft.core;

public final class QuartPos {

    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
