// Stand-in for Minecraft's SectionPos: 16-block cube coordinates, packed into a long.
package net.minecraft.core;

public final class SectionPos {

    private SectionPos() {
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    /** Section x (22 bits), z (22 bits) and y (20 bits) in one long. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL;
    }

    /** The section at height 0 of a chunk column. */
    public static long getZeroNode(int chunkX, int chunkZ) {
        return asLong(chunkX, 0, chunkZ);
    }
}
