// Stand-in for Minecraft's BiomeSource: which biome sits at a quart position.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

import org.jspecify.annotations.Nullable;

public abstract class BiomeSource {

    /** Reads and writes any registered source as an object with its "type". */
    public static final Codec<BiomeSource> CODEC =
            BuiltInRegistries.BIOME_SOURCE.dispatchCodec(BiomeSource::codec, Function.identity());

    private @Nullable Set<Holder<Biome>> possible;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    /** Every biome the source can hand out, collected once. */
    public Set<Holder<Biome>> possibleBiomes() {
        if (possible == null) {
            possible = collectPossibleBiomes().collect(Collectors.toUnmodifiableSet());
        }
        return possible;
    }
}
