// Stand-in for Minecraft's Holder: a handle on a registry entry's value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

    T value();

    /** The registry entry handle: one per entry, so entries can be compared by identity. */
    final class Reference<T> implements Holder<T> {

        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}
