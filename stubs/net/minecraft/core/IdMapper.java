// Stand-in for Minecraft's IdMapper: numbers values in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class IdMapper<T> {

    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    /** The id of a value, or -1 when it was never added. */
    public synchronized int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    public synchronized T byId(int id) {
        return byId.get(id);
    }
}
