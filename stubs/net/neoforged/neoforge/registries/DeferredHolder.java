// Stand-in for NeoForge's DeferredHolder: a registry entry known by id before it exists; get()
// resolves it once the registry holds it.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Supplier<T> {

    private final ResourceKey<R> key;
    private volatile T value;

    DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    /** The registered value; throws while it is not registered yet. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        T current = value;
        if (current == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.registry());
            current = registry == null ? null : (T) registry.getValue(key.location());
            if (current == null) {
                throw new IllegalStateException("Trying to access unbound value: " + key);
            }
            value = current;
        }
        return current;
    }
}
