// Stand-in for Minecraft's LevelLightEngine: on the client, only which chunk columns have their light
// ready (no light values are computed).
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

public class LevelLightEngine {
    private final LongOpenHashSet lit = new LongOpenHashSet();

    public synchronized void setLightEnabled(ChunkPos pos, boolean enabled) {
        long column = SectionPos.getZeroNode(pos.x(), pos.z());
        if (enabled) lit.add(column);
        else lit.remove(column);
    }

    /** Whether the column whose section at height 0 is given has its light. */
    public synchronized boolean lightOnInColumn(long sectionZeroNode) {
        return lit.contains(sectionZeroNode);
    }
}
