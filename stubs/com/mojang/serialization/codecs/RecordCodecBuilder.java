// Stand-in for Mojang's codec library (RecordCodecBuilder): builds a MapCodec from fields, each a
// MapCodec with the getter that reads it back from the built object. Groups of 1, 2, 3 and 14
// fields.
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Function14;
import com.mojang.datafixers.util.Function3;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    private DataResult<JsonObject> encodeFrom(O object, DynamicOps<JsonElement> ops, JsonObject prefix) {
        return codec.encode(getter.apply(object), ops, prefix);
    }

    /** Decodes every field in order (the first error wins), then builds the object from the values. */
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        return of(Function.identity(), new MapCodec<>() {
            @Override
            public DataResult<O> decode(DynamicOps<JsonElement> ops, JsonObject input) {
                DataResult<List<Object>> values = DataResult.success(new ArrayList<>());
                // Mojang's builder decodes every field and joins the messages of all failing
                // fields with "; ". Here flatMap skips the fields after the first failure, so they
                // are never decoded and only that one message is kept.
                for (RecordCodecBuilder<O, ?> field : fields) {
                    values = values.flatMap(list -> field.codec.decode(ops, input).map(value -> {
                        list.add(value);
                        return list;
                    }));
                }
                return values.map(list -> make.apply(list.toArray()));
            }

            @Override
            public DataResult<JsonObject> encode(O value, DynamicOps<JsonElement> ops, JsonObject prefix) {
                DataResult<JsonObject> out = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    out = out.flatMap(object -> field.encodeFrom(value, ops, object));
                }
                return out;
            }
        });
    }

    public static final class Instance<O> {
        public <A, R> Function<A, R> stable(Function<A, R> f) {
            return f;
        }

        public <A, B, R> BiFunction<A, B, R> stable(BiFunction<A, B, R> f) {
            return f;
        }

        /**
         * Mojang's Instance has group overloads for every field count from one to sixteen; this
         * stub has only these four, so other counts do not compile against it.
         */
        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) {
            return new P1<>(List.of(f1));
        }

        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>
                P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14) {
            return new P14<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14));
        }
    }

    public record P1<O, T1>(List<RecordCodecBuilder<O, ?>> fields) {
        /**
         * The instance argument goes unused in this stub, while Mojang's apply combines the fields
         * through it.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<T1, O> f) {
            return build(fields, v -> f.apply((T1) v[0]));
        }
    }

    public record P2<O, T1, T2>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<T1, T2, O> f) {
            return build(fields, v -> f.apply((T1) v[0], (T2) v[1]));
        }
    }

    public record P3<O, T1, T2, T3>(List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> f) {
            return build(fields, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2]));
        }
    }

    public record P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>(
            List<RecordCodecBuilder<O, ?>> fields) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance,
                Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> f) {
            return build(fields, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5],
                    (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12],
                    (T14) v[13]));
        }
    }
}
