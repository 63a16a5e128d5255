// Stand-in for Minecraft's ResourceKey: an id inside a named registry. Keys are interned, so equal
// keys are the same object.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {

    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private static final ConcurrentHashMap<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final Identifier registry;
    private final Identifier location;

    private ResourceKey(Identifier registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return intern(registry.location, location);
    }

    /** The key naming a registry itself. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier location) {
        return intern(ROOT, location);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registry, Identifier location) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + " / " + location,
                name -> new ResourceKey<>(registry, location));
    }

    /** The id of the registry this key belongs to. */
    public Identifier registry() {
        return registry;
    }

    public Identifier location() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
