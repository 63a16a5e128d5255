// Stand-in for Minecraft's ChunkAccess: a chunk column's sections, heightmaps, fluid ticks and data
// attachments. Writes through setBlockState keep every heightmap the chunk has up to date.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.neoforged.neoforge.attachment.AttachmentHolder;

import org.jspecify.annotations.Nullable;

public abstract class ChunkAccess extends AttachmentHolder implements BlockGetter, LevelHeightAccessor {

    private static final Strategy<BlockState> STATES = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);

    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    /** A chunk of air over the given height. */
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height) {
        this.pos = pos;
        this.minY = height.getMinY();
        this.height = height.getHeight();
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        for (int s = 0; s < sections.length; s++) {
            sections[s] = new LevelChunkSection(new PalettedContainer<>(Blocks.AIR.defaultBlockState(), STATES), null);
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** The sections bottom up; callers may replace elements. */
    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    /** Gives each section the biome its centre has in the source. */
    public void fillBiomesFromNoise(BiomeSource source, Climate.Sampler sampler) {
        for (int s = 0; s < sections.length; s++) {
            sections[s].fillBiomesFromNoise(source, sampler, pos.getMinBlockX(), minY + (s << 4), pos.getMinBlockZ());
        }
    }

    @Override
    public BlockState getBlockState(BlockPos at) {
        int y = at.getY();
        if (y < minY || y > getMaxY()) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[getSectionIndex(y)].getBlockState(at.getX() & 15, y & 15, at.getZ() & 15);
    }

    /** Writes one block (flags are not used here) and returns the one it replaced. */
    public @Nullable BlockState setBlockState(BlockPos at, BlockState state, int flags) {
        int y = at.getY();
        if (y < minY || y > getMaxY()) {
            return null;
        }
        BlockState previous = sections[getSectionIndex(y)].setBlockState(at.getX() & 15, y & 15, at.getZ() & 15, state);
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(at.getX() & 15, y, at.getZ() & 15, state);
        }
        return previous;
    }

    /** The chunk's heightmap of a type, made empty (every column at the bottom) when missing. */
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** The Y of the column's highest block of this type (below the bottom when none); primes a missing heightmap. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        if (!heightmaps.containsKey(type)) {
            Heightmap.primeHeightmaps(this, EnumSet.of(type));
        }
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public LevelChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }
}
