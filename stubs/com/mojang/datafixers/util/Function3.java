// Stand-in for Mojang's DataFixerUpper Function3: the constructor shape of a 3-field record codec.
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
