// Stand-in for Minecraft's chunk tick containers: keeps the ticks scheduled in one chunk, one per
// type and position.
package net.minecraft.world.ticks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class LevelChunkTicks<T> {

    private final Map<Map.Entry<T, BlockPos>, ScheduledTick<T>> ticks = new LinkedHashMap<>();

    /** Schedules a tick; one already waiting for the same type and position is kept instead. */
    public void schedule(ScheduledTick<T> tick) {
        ticks.putIfAbsent(Map.entry(tick.type(), tick.pos()), tick);
    }

    public List<ScheduledTick<T>> getAll() {
        return List.copyOf(ticks.values());
    }
}
