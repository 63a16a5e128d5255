// Stand-in for Minecraft's WorldGenLevel: the heights generation steps may read, plus the world seed.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.Heightmap;

public interface WorldGenLevel extends LevelHeightAccessor {

    long getSeed();

    /** The first free Y above the column's highest block of this heightmap type. */
    int getHeight(Heightmap.Types type, int x, int z);
}
