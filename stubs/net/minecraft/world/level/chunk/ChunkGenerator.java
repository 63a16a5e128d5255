// Stand-in for Minecraft's ChunkGenerator: the steps a chunk goes through, called in order by the
// chunk cache (createState once per level; then fillFromNoise, buildSurface, applyCarvers,
// applyBiomeDecoration, spawnOriginalMobs per chunk), and the column queries.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public abstract class ChunkGenerator {

    /** Reads and writes any registered generator as an object with its "type". */
    public static final Codec<ChunkGenerator> CODEC =
            BuiltInRegistries.CHUNK_GENERATOR.dispatchCodec(ChunkGenerator::codec, Function.identity());

    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** Called once when a level is made with this generator; the world seed is known from here on. */
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState,
                                                    long seed) {
        return new ChunkGeneratorStructureState(randomState, seed);
    }

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                                      ChunkAccess chunk);

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                                      StructureManager structureManager, ChunkAccess chunk);

    /** Places the biomes' features; the stand-in's biomes have none. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
    }

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    /** The first free Y above the column's highest block of this heightmap type. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height,
                                      RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState randomState);

    /** Lines for the debug screen at a position. */
    public abstract void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos);
}
