// Stand-in for Mojang's codec library (Codec): reads a value from a JSON element and writes it back,
// with failures as DataResult errors.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.function.BiFunction;
import java.util.function.Function;

public interface Codec<A> {

    /**
     * Mojang's parse and encodeStart are generic over the ops' data type; in this stub both are
     * fixed to JsonElement, so no codec here can run on any other format.
     */
    DataResult<A> parse(DynamicOps<JsonElement> ops, JsonElement input);

    DataResult<JsonElement> encodeStart(DynamicOps<JsonElement> ops, A value);

    Codec<Integer> INT = of((ops, in) -> number(in).map(Number::intValue),
            (ops, v) -> DataResult.success(new JsonPrimitive(v)));

    Codec<Double> DOUBLE = of((ops, in) -> number(in).map(Number::doubleValue),
            (ops, v) -> DataResult.success(new JsonPrimitive(v)));

    /** A JSON array of byte values; decoding wraps a fresh array. */
    Codec<ByteBuffer> BYTE_BUFFER = of((ops, in) -> {
        if (!in.isJsonArray()) {
            return DataResult.error(() -> "Not a list of bytes: " + in);
        }
        JsonArray list = in.getAsJsonArray();
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            DataResult<Number> b = number(list.get(i));
            if (b.error().isPresent()) {
                return DataResult.error(b.error().get().messageSupplier());
            }
            bytes[i] = b.getOrThrow().byteValue();
        }
        return DataResult.success(ByteBuffer.wrap(bytes));
    }, (ops, buffer) -> {
        ByteBuffer copy = buffer.duplicate();
        JsonArray list = new JsonArray(copy.remaining());
        while (copy.hasRemaining()) {
            list.add(copy.get());
        }
        return DataResult.success(list);
    });

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return of((ops, in) -> INT.parse(ops, in).flatMap(check),
                (ops, v) -> check.apply(v).flatMap(ok -> INT.encodeStart(ops, ok)));
    }

    /** Both halves read from, and write into, the same object. */
    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) {
        return new MapCodec<>() {
            @Override
            public DataResult<Pair<F, S>> decode(DynamicOps<JsonElement> ops, JsonObject input) {
                return first.decode(ops, input).flatMap(f -> second.decode(ops, input).map(s -> Pair.of(f, s)));
            }

            @Override
            public DataResult<JsonObject> encode(Pair<F, S> value, DynamicOps<JsonElement> ops, JsonObject prefix) {
                return first.encode(value.getFirst(), ops, prefix)
                        .flatMap(p -> second.encode(value.getSecond(), ops, p));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of((ops, in) -> self.parse(ops, in).map(to), (ops, v) -> self.encodeStart(ops, from.apply(v)));
    }

    /** A required field: absence is an error. */
    default MapCodec<A> fieldOf(String name) {
        return field(name, null);
    }

    /** Absent gives the default; a present but invalid value is an error. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        // Unlike Mojang's optionalFieldOf, which leaves out a value equal to the default when
        // encoding, this stub always writes the field.
        return field(name, defaultValue);
    }

    private MapCodec<A> field(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(DynamicOps<JsonElement> ops, JsonObject input) {
                JsonElement value = input.get(name);
                if (value == null) {
                    return defaultValue != null ? DataResult.success(defaultValue)
                            : DataResult.error(() -> "No key " + name + " in " + input);
                }
                DataResult<A> parsed = self.parse(ops, value);
                return parsed.error().isPresent()
                        ? DataResult.error(() -> name + ": " + parsed.error().get().message()) : parsed;
            }

            @Override
            public DataResult<JsonObject> encode(A value, DynamicOps<JsonElement> ops, JsonObject prefix) {
                return self.encodeStart(ops, value).map(json -> {
                    prefix.add(name, json);
                    return prefix;
                });
            }
        };
    }

    private static DataResult<Number> number(JsonElement in) {
        return in.isJsonPrimitive() && in.getAsJsonPrimitive().isNumber() ? DataResult.success(in.getAsNumber())
                : DataResult.error(() -> "Not a number: " + in);
    }

    private static <A> Codec<A> of(BiFunction<DynamicOps<JsonElement>, JsonElement, DataResult<A>> decoder,
            BiFunction<DynamicOps<JsonElement>, A, DataResult<JsonElement>> encoder) {
        return new Codec<>() {
            @Override
            public DataResult<A> parse(DynamicOps<JsonElement> ops, JsonElement input) {
                return decoder.apply(ops, input);
            }

            @Override
            public DataResult<JsonElement> encodeStart(DynamicOps<JsonElement> ops, A value) {
                return encoder.apply(ops, value);
            }
        };
    }
}
