package com.brarora.atlas.world;

import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.biome.BiomeChooser;
import com.brarora.atlas.worldgen.biome.BiomeRole;
import com.brarora.atlas.worldgen.biome.ColumnBiome;
import com.brarora.atlas.worldgen.surface.SurfaceCover;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

import org.jspecify.annotations.Nullable;

/**
 * Biome source that picks one vanilla biome per {@link BiomeRole}, chosen by a
 * {@link BiomeChooser}.
 *
 * <p>The source is constructed through its codec before any world is known.
 * A world installs a chooser with {@link #bind}; before that, every column is
 * plains.</p>
 */
public final class AtlasBiomeSource extends BiomeSource {

    /**
     * Only the biome registry is decoded. The chooser is not serialized, so a decoded source
     * yields plains until bind runs.
     */
    public static final MapCodec<AtlasBiomeSource> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    RegistryOps.retrieveGetter(Registries.BIOME)
            ).apply(instance, instance.stable(AtlasBiomeSource::new)));

    private final List<Holder<Biome>> byRole;

    /**
     * This map is keyed by holder identity, so only the exact holders from this registry getter
     * map to a role.
     */
    private final Map<Holder<Biome>, BiomeRole> roleOf = new IdentityHashMap<>();

    /**
     * The field is volatile so generation threads see a chooser installed by bind on another
     * thread.
     */
    private volatile @Nullable BiomeChooser chooser;

    private final ThreadLocal<ColumnCache> caches = ThreadLocal.withInitial(ColumnCache::new);

    /**
     * This is kept separate from the column cache so cellCover never overwrites a cached column.
     */
    private final ThreadLocal<ColumnBiome> coverScratch = ThreadLocal.withInitial(ColumnBiome::new);

    private AtlasBiomeSource(HolderGetter<Biome> biomes) {
        List<Holder<Biome>> holders = new ArrayList<>();

        for (BiomeRole role : BiomeRole.values()) {
            ResourceKey<Biome> key = ResourceKey.create(
                    Registries.BIOME,
                    Identifier.withDefaultNamespace(role.vanillaName())
            );

            // Construction fails if any role's vanilla biome is absent from the registry.
            Holder.Reference<Biome> holder = biomes.getOrThrow(key);
            holders.add(holder);
            this.roleOf.put(holder, role);
        }

        // The list index equals the BiomeRole ordinal, which biome and getNoiseBiome depend on.
        this.byRole = List.copyOf(holders);
    }

    /** Installs the chooser behind the column query. */
    void bind(AtlasWorld world) {
        this.chooser = new BiomeChooser(world);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return this.byRole.stream();
    }

    /** The vanilla biome behind a role. */
    public Holder<Biome> biome(BiomeRole role) {
        return this.byRole.get(role.ordinal());
    }

    /** Surface cover of a biome this source chose; anything else is soil. */
    public SurfaceCover coverOf(Holder<Biome> biome) {
        BiomeRole role = this.roleOf.get(biome);
        return role == null ? SurfaceCover.SOIL : role.cover();
    }

    /**
     * The surface cover of a column, in quart coordinates; soil while no
     * chooser is bound.
     */
    public SurfaceCover cellCover(int quartX, int quartZ) {
        // The chooser is read once so a concurrent bind cannot switch choosers in the middle of a
        // call.
        BiomeChooser current = this.chooser;

        if (current == null) {
            return SurfaceCover.SOIL;
        }

        ColumnBiome column = this.coverScratch.get();
        current.sampleCell(quartX, quartZ, column);

        return column.cover;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        BiomeChooser current = this.chooser;

        if (current == null) {
            return biome(BiomeRole.PLAINS);
        }

        ColumnCache cache = this.caches.get();
        // A newly bound chooser invalidates every column cached under the previous one.
        if (cache.owner != current) {
            Arrays.fill(cache.known, false);
            cache.owner = current;
        }

        // quartX 5 and quartZ 6 give slot 1 | 2 << 2 = 9. Columns with the same low bits evict
        // each other.
        int slot = ((quartX & 3)) | ((quartZ & 3) << 2);
        ColumnBiome column = cache.columns[slot];

        if (!cache.known[slot] || cache.quartX[slot] != quartX || cache.quartZ[slot] != quartZ) {
            current.sampleCell(quartX, quartZ, column);
            cache.known[slot] = true;
            cache.quartX[slot] = quartX;
            cache.quartZ[slot] = quartZ;
        }

        // This converts quart Y to block Y: quartY 16 means y 64.
        return this.byRole.get(BiomeChooser.atHeight(column, quartY << 2).ordinal());
    }

    /** Per-thread cache of sampled columns, indexed by the low two bits of each quart coordinate. */
    private static final class ColumnCache {

        @Nullable BiomeChooser owner;
        final boolean[] known = new boolean[4 * 4];
        final int[] quartX = new int[4 * 4];
        final int[] quartZ = new int[4 * 4];
        final ColumnBiome[] columns = new ColumnBiome[4 * 4];

        ColumnCache() {
            for (int i = 0; i < this.columns.length; i++) {
                this.columns[i] = new ColumnBiome();
            }
        }
    }
}
