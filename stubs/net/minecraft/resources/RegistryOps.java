// Stand-in for Minecraft's RegistryOps: codec ops that also carry the game's registries, so a codec
// can look entries up while decoding. The codecs here work on JSON only, so the wrapped ops add nothing.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public final class RegistryOps<T> implements DynamicOps<T> {

    private final HolderLookup.Provider registries;

    private RegistryOps(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(registries);
    }

    /**
     * A record field reading nothing from the data: decoding hands out the registry's getter from
     * the RegistryOps in use (an error with other ops); encoding writes nothing.
     */
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        return RecordCodecBuilder.of(object -> null, new MapCodec<>() {
            @Override
            public DataResult<HolderGetter<E>> decode(DynamicOps<JsonElement> ops, JsonObject input) {
                if (!(ops instanceof RegistryOps<?> registryOps)) {
                    return DataResult.error(() -> "Not a registry ops, cannot look up " + key.location());
                }
                return registryOps.registries.<E>lookup(key)
                        .<DataResult<HolderGetter<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry " + key.location()));
            }

            @Override
            public DataResult<JsonObject> encode(HolderGetter<E> value, DynamicOps<JsonElement> ops, JsonObject prefix) {
                return DataResult.success(prefix);
            }
        });
    }
}
