// Stand-in for Mojang's codec library (MapCodec): reads a value from fields of a JSON object and
// writes it into one. Subclasses may ignore the object and read from the ops instead (RegistryOps
// does this for retrieveGetter).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {

    public abstract DataResult<A> decode(DynamicOps<JsonElement> ops, JsonObject input);

    /** Adds this value's fields to prefix and returns it. */
    public abstract DataResult<JsonObject> encode(A value, DynamicOps<JsonElement> ops, JsonObject prefix);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, DataResult<S>> to, Function<? super S, DataResult<A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<S> decode(DynamicOps<JsonElement> ops, JsonObject input) {
                return self.decode(ops, input).flatMap(to);
            }

            @Override
            public DataResult<JsonObject> encode(S value, DynamicOps<JsonElement> ops, JsonObject prefix) {
                return from.apply(value).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    /** The codec of a JSON object holding these fields. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<A> parse(DynamicOps<JsonElement> ops, JsonElement input) {
                return input.isJsonObject() ? self.decode(ops, input.getAsJsonObject())
                        : DataResult.error(() -> "Not a JSON object: " + input);
            }

            @Override
            public DataResult<JsonElement> encodeStart(DynamicOps<JsonElement> ops, A value) {
                return self.encode(value, ops, new JsonObject()).map(object -> object);
            }
        };
    }
}
