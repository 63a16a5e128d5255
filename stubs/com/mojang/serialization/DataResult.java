// Stand-in for Mojang's codec library (DataResult): a decoded or encoded value, or an error
// message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface DataResult<R> {

    record Success<R>(R value) implements DataResult<R> {
    }

    /**
     * Unlike Mojang's DataResult, where an error can also carry a partial value and every result a
     * lifecycle, an error here holds only its message.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }
    }

    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    default Optional<Error<R>> error() {
        return this instanceof Error<R> e ? Optional.of(e) : Optional.empty();
    }

    default <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return flatMap(value -> success(f.apply(value)));
    }

    default <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        return switch (this) {
            case Success<R> s -> f.apply(s.value());
            case Error<R> e -> error(e.messageSupplier());
        };
    }

    /** The value, or an IllegalStateException carrying the error message. */
    default R getOrThrow() {
        return switch (this) {
            case Success<R> s -> s.value();
            case Error<R> e -> throw new IllegalStateException(e.message());
        };
    }
}
