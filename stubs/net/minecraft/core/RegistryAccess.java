// Stand-in for Minecraft's RegistryAccess: the registries a game runs with, by key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {

    /** Registries that no longer change shape. */
    interface Frozen extends RegistryAccess {
    }

    /** The registries listed in a registry of registries. */
    @SuppressWarnings("unchecked")
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return Optional.ofNullable((Registry<T>) registries.getValue(key.location()));
            }
        };
    }
}
