// Stand-in for Minecraft's LevelChunkSection: a 16-block cube of a chunk. Biomes are kept one per
// section (the biome at its centre), which is all the stand-in's generation asks of them.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class LevelChunkSection {

    private final PalettedContainer<BlockState> states;
    private @Nullable Holder<Biome> biome;

    public LevelChunkSection(PalettedContainer<BlockState> states, @Nullable Holder<Biome> biomes) {
        this.states = states;
        this.biome = biomes;
    }

    public @Nullable Holder<Biome> getBiomes() {
        return biome;
    }

    /** Takes the biome at the centre of the section whose lowest corner is at these block coordinates. */
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler, int minX, int minY, int minZ) {
        biome = source.getNoiseBiome(QuartPos.fromBlock(minX + 8), QuartPos.fromBlock(minY + 8),
                QuartPos.fromBlock(minZ + 8), sampler);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /** Writes one block; without locks the caller must have acquired the section. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        return useLocks ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
    }

    public void acquire() {
        states.acquire();
    }

    public void release() {
        states.release();
    }
}
