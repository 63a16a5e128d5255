// Stand-in for Minecraft's Registry: values by id, the id of each value, one Holder.Reference per
// entry. Filled at registration time (RegisterEvent), read afterwards.
package net.minecraft.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> implements HolderLookup<T>, Iterable<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public synchronized Holder.Reference<T> register(Identifier id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key " + id + " to " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** The value under an id, or null. */
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    /** The id of a registered value, or null. */
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(ResourceKey<T> entry) {
        return Optional.ofNullable(byId.get(entry.location())).filter(holder -> holder.key() == entry);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).toList().iterator();
    }

    /**
     * A codec for a family of objects whose types live in this registry: decoding reads "type" as
     * an id, looks its type up here and decodes the rest of the object with that type's MapCodec;
     * encoding writes the object's fields and "type" back.
     */
    @SuppressWarnings("unchecked")
    public <E> Codec<E> dispatchCodec(Function<? super E, ? extends T> typeOf,
                                      Function<? super T, ? extends MapCodec<? extends E>> codecOf) {
        return new Codec<>() {
            @Override
            public DataResult<E> parse(DynamicOps<JsonElement> ops, JsonElement input) {
                if (!input.isJsonObject() || !input.getAsJsonObject().has("type")) {
                    return DataResult.error(() -> "No type in " + input);
                }
                JsonObject object = input.getAsJsonObject();
                return Identifier.CODEC.parse(ops, object.get("type")).flatMap(id -> {
                    T type = getValue(id);
                    return type == null ? DataResult.error(() -> "Unknown type " + id + " in " + key.location())
                            : codecOf.apply(type).decode(ops, object).map(value -> (E) value);
                });
            }

            @Override
            public DataResult<JsonElement> encodeStart(DynamicOps<JsonElement> ops, E value) {
                T type = typeOf.apply(value);
                Identifier id = getKey(type);
                if (id == null) {
                    return DataResult.error(() -> "Unregistered type of " + value + " in " + key.location());
                }
                JsonObject out = new JsonObject();
                out.addProperty("type", id.toString());
                return ((MapCodec<E>) codecOf.apply(type)).encode(value, ops, out).map(object -> object);
            }
        };
    }
}
