// Stand-in for Minecraft's palette strategy: how a paletted container numbers its values.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;

public final class Strategy<T> {

    private final IdMapper<T> ids;

    private Strategy(IdMapper<T> ids) {
        this.ids = ids;
    }

    /** 16 x 16 x 16 block states, numbered by the global block state ids. */
    public static Strategy<BlockState> createForBlockStates(IdMapper<BlockState> ids) {
        return new Strategy<>(ids);
    }

    int id(T value) {
        int id = ids.getId(value);
        if (id < 0) {
            throw new IllegalArgumentException("Not a known value: " + value);
        }
        return id;
    }

    T byId(int id) {
        return ids.byId(id);
    }
}
