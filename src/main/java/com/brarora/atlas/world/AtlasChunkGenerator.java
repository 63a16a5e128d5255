/*
 * Generates each chunk's terrain in one synchronous pass instead of the vanilla noise, surface and
 * carver stages. Creating the structure state binds the generator to the world seed and builds an
 * AtlasWorld, which the Atlas biome source shares. For each chunk the fill samples a ChunkWindow
 * and per-column noise, composes all 256 columns into ColumnLayers, and carves caves against those
 * layers. It then writes blocks, either run by run when no structure touches the chunk or column
 * by column against the beardifier when one does. Last, it schedules fluid ticks, records river
 * currents and holds range snow until decoration. Per-thread FillScratch buffers are reused by the
 * fill and by the single-column height, column and debug queries.
 */
package com.brarora.atlas.world;

import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.api.UndergroundSpace;
import com.brarora.atlas.noise.NoiseScratch;
import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.ChunkWindow;
import com.brarora.atlas.worldgen.cave.CaveChunk;
import com.brarora.atlas.worldgen.landform.LandformKind;
import com.brarora.atlas.worldgen.river.CarvedColumn;
import com.brarora.atlas.worldgen.river.ChunkCurrents;
import com.brarora.atlas.worldgen.river.RiverCarver;
import com.brarora.atlas.worldgen.river.RiverSource;
import com.brarora.atlas.worldgen.river.WatershedSettings;
import com.brarora.atlas.worldgen.surface.BankFlora;
import com.brarora.atlas.worldgen.surface.ColumnComposer;
import com.brarora.atlas.worldgen.surface.ColumnLayers;
import com.brarora.atlas.worldgen.surface.GroundOverride;
import com.brarora.atlas.worldgen.surface.RockPalette;
import com.brarora.atlas.worldgen.surface.SurfaceCover;
import com.brarora.atlas.worldgen.surface.SurfaceMaterial;
import com.brarora.atlas.worldgen.surface.SurfacePlant;
import com.brarora.atlas.worldgen.terrain.TerrainColumn;
import com.brarora.atlas.worldgen.terrain.TerrainProfile;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.ScheduledTick;

import org.jspecify.annotations.Nullable;

/**
 * The Atlas chunk generator.
 *
 * <p>It is stateful: binding to a seed builds an {@link AtlasWorld} that every
 * later chunk, and the Atlas biome source, shares.
 *
 * <p>All terrain, surface cover, caves and bank plants are written in
 * {@link #fill}; {@link #buildSurface} and {@link #applyCarvers} do nothing.
 */
public final class AtlasChunkGenerator extends ChunkGenerator {

    /**
     * Reads the biome source and an optional terrain profile, which falls back to
     * TerrainProfile.defaults() when absent, and builds the generator through the two-argument
     * constructor; the profile getter writes the profile back out.
     */
    public static final MapCodec<AtlasChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            TerrainProfileCodec.CODEC.optionalFieldOf("profile", TerrainProfile.defaults())
                    .forGetter(AtlasChunkGenerator::profile)
    ).apply(instance, instance.stable(
            (BiFunction<BiomeSource, TerrainProfile, AtlasChunkGenerator>) AtlasChunkGenerator::new)));

    /** Bottom of the generated column. */
    private static final int MIN_Y = -64;

    /** Total generated height. */
    private static final int GEN_DEPTH = 384;

    /**
     * One FillScratch per thread, so chunk fills running on different worker threads never share
     * buffers; each thread allocates its own on first use and reuses it after that.
     */
    private static final ThreadLocal<FillScratch> SCRATCH = ThreadLocal.withInitial(FillScratch::new);

    /**
     * Fixed for the generator's life; it feeds the AtlasWorld built on bind, the composer's sea
     * level and getSeaLevel.
     */
    private final TerrainProfile profile;
    /**
     * Null until a seed is bound. It is written only inside the synchronized bind and read without
     * the lock by world(), which the volatile keyword makes visible across threads.
     */
    private volatile @Nullable AtlasWorld world;
    /**
     * Cached composer, written without a lock; a thread that sees a stale or null value builds its
     * own and publishes it.
     */
    private volatile @Nullable ColumnComposer composer;

    public AtlasChunkGenerator(final BiomeSource biomeSource) {
        // Uses the default terrain profile, the same value the codec uses when the field is
        // absent.
        this(biomeSource, TerrainProfile.defaults());
    }

    public AtlasChunkGenerator(final BiomeSource biomeSource, final TerrainProfile profile) {
        super(biomeSource);
        // A null profile fails at once with a NullPointerException instead of later during the
        // fill.
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    public TerrainProfile profile() {
        return profile;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public ChunkGeneratorStructureState createState(
            final HolderLookup<StructureSet> structureSets,
            final RandomState randomState,
            final long seed) {
        // The world seed is first known here, so the generator binds to it now.
        bind(seed);
        // The vanilla structure state is still built by the superclass; binding first makes sure
        // the world exists before any chunk is filled.
        return super.createState(structureSets, randomState, seed);
    }

    /**
     * Builds a world only when none exists or the seed differs; asking again with the same seed
     * returns the existing instance, so two createState calls with seed 42 build one world. A new
     * world is also handed to an Atlas biome source, so biomes and terrain read the same world.
     */
    private synchronized AtlasWorld bind(final long seed) {
        AtlasWorld current = this.world;
        if (current == null || current.seed() != seed) {
            current = new AtlasWorld(seed, this.profile, WatershedSettings.defaults());
            if (getBiomeSource() instanceof AtlasBiomeSource biomes) {
                biomes.bind(current);
            }
            this.world = current;
            GenesisAtlas.LOGGER.info("Genesis: Atlas generator bound to seed {}", seed);
        }
        return current;
    }

    /** The bound world, creating one for seed 0 if nothing has asked yet. */
    public AtlasWorld world() {
        // Read once into a local so the null check and the return see the same instance even if
        // another thread binds meanwhile.
        AtlasWorld current = this.world;
        if (current == null) {
            GenesisAtlas.LOGGER.warn("Genesis: Atlas generator used before its seed was known; using seed 0");
            // Seed 0 is only a fallback: a later createState with the real seed differs from 0, so
            // bind replaces this world.
            current = bind(0L);
        }
        return current;
    }

    /** The column composer, rebuilt only when the world height changes. */
    private ColumnComposer composer(final LevelHeightAccessor height) {
        // Compares both height limits, so a level with a different minimum or maximum Y gets a
        // composer sized to it. The fill passes the chunk itself as the height accessor.
        ColumnComposer current = this.composer;
        if (current == null || current.minY() != height.getMinY() || current.maxY() != height.getMaxY()) {
            current = new ColumnComposer(height.getMinY(), height.getMaxY(), this.profile.seaLevel());
            this.composer = current;
        }
        return current;
    }

    /** Fills the chunk against the structures in it; blending is not used. */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(final Blender blender, final RandomState randomState,
            final StructureManager structureManager, final ChunkAccess chunk) {
        // The beardifier reshapes terrain around structures; the starts are passed as well so
        // buried pieces can be carved into the caves. All work runs on the calling thread, so the
        // future is already complete when returned.
        fill(chunk, Beardifier.forStructuresInChunk(structureManager, chunk.getPos()),
                structureManager.startsForStructure(chunk.getPos(), ANY_STRUCTURE));
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Accepts every structure, so every start in the chunk is passed to the fill.
     */
    private static final Predicate<Structure> ANY_STRUCTURE = structure -> true;

    /** Most structure pieces carved into one chunk. */
    private static final int MAX_PIECES = 48;

    /** Blocks a piece must stay below the lowest ground to be carved. */
    private static final int CARVE_DEPTH = 2;

    /** Fills the chunk with no structure starts to carve. */
    public void fill(final ChunkAccess chunk, final Beardifier structures) {
        // With no starts, undergroundPieces returns 0 straight away and no piece is carved.
        fill(chunk, structures, List.of());
    }

    /**
     * The steps must stay in this order: the window and noise feed the composer, the buried pieces
     * read the composed solidTop, the cave carve reads the composed columns, and the ticks,
     * currents and range snow read the finished layers and caves.
     */
    public void fill(final ChunkAccess chunk, final Beardifier structures,
            final List<StructureStart> starts) {
        final FillScratch scratch = SCRATCH.get();
        final ChunkPos pos = chunk.getPos();
        final AtlasWorld world = world();

        final ChunkWindow window = scratch.window;
        // The window's arrays are indexed by ChunkWindow.index(localX, localZ), not by the 0..255
        // column index used for the scratch arrays below.
        world.fillWindow(pos.x(), pos.z(), window);

        // Per-thread noise arrays, one slot each, indexed like the scratch arrays by localZ * 16 +
        // localX.
        final NoiseScratch noise = NoiseScratch.current();
        final float[] rocks = noise.chunk(SLOT_ROCK_LINE);
        final float[] snows = noise.chunk(SLOT_SNOW_LINE);
        final float[] cliffs = noise.chunk(SLOT_CLIFF_SLOPE);
        world.fillSurfaceLines(pos.x(), pos.z(), rocks, snows, cliffs);

        // Surface detail noise: litter and rock outcrops.
        final float[] litters = noise.chunk(SLOT_LITTER);
        final float[] outcrops = noise.chunk(SLOT_OUTCROP);
        // Litter also serves as the patch value in plantBanks; outcrops go only to the composer.
        world.surfaceNoise().fillDetail(pos.x(), pos.z(), litters, outcrops);
        AtlasLoadProgress.mark(AtlasLoadProgress.Stage.TERRAIN);

        // Each column's cover from the biome cells around the chunk. Without an
        // Atlas biome source every column is soil.
        final SurfaceCover[] covers = scratch.covers;
        if (getBiomeSource() instanceof AtlasBiomeSource biomes) {
            final SurfaceCover[] cells = scratch.cells;
            // QuartPos.fromBlock divides by 4, so a chunk spans 4 quart cells; starting 2 cells
            // early gives an 8 by 8 grid with 2 cells of margin on each side. Example: minimum
            // block X 32 is quart 8, so the grid runs from quart 6 to 13.
            final int firstQuartX = QuartPos.fromBlock(pos.getMinBlockX()) - 2;
            final int firstQuartZ = QuartPos.fromBlock(pos.getMinBlockZ()) - 2;
            for (int cell = 0; cell < cells.length; cell++) {
                // Cell index to grid: x is cell % 8 and z is cell / 8, which fills all 64 entries
                // of the cells array.
                cells[cell] = biomes.cellCover(firstQuartX + cell % 8, firstQuartZ + cell / 8);
            }
            // Spreads the 64 cell covers into one cover per block column.
            world.coverField().fillChunk(pos.x(), pos.z(), cells, covers);
        } else {
            Arrays.fill(covers, SurfaceCover.SOIL);
        }

        // Passing the chunk as the height accessor keeps the composed columns inside the chunk's
        // own Y range.
        final ColumnComposer columns = composer(chunk);
        final WatershedSettings rivers = world.rivers().settings();

        // Bed energy per column, from the window's discharge; used by the
        // composer and by the bank plants.
        final float[] energies = scratch.energies;
        final long seed = world.seed();
        final ColumnLayers[] layers = scratch.layers;
        // Column index layout: localX is the low 4 bits and localZ the rest, so i = 35 is x 3, z
        // 2.
        for (int i = 0; i < 256; i++) {
            final int localX = i & 15;
            final int localZ = i >> 4;
            final int w = ChunkWindow.index(localX, localZ);
            // NaN for columns without a channel; plantBanks and the composer receive the same
            // value.
            energies[i] = bedEnergy(window, w, rivers);

            final int x = pos.getMinBlockX() + localX;
            final int z = pos.getMinBlockZ() + localZ;
            // Writes into the reused layers[i]. The scatter roll depends only on the seed and
            // world position, so a column gets the same roll whichever chunk asks.
            columns.compose(window.heights[w], window.water[w], window.lava[w],
                    window.slope(localX, localZ), covers[i], window.riverside(localX, localZ),
                    rocks[i], snows[i], cliffs[i], window.ground[w], litters[i], outcrops[i],
                    energies[i], window.bends[w], window.bankRise(localX, localZ),
                    BankFlora.roll(seed, x, z, BankFlora.SALT_SCATTER), window.edges[w],
                    window.ranges[w], window.flutes[w], window.faces[w], layers[i]);
        }
        AtlasLoadProgress.mark(AtlasLoadProgress.Stage.RIVERS);

        // Cave density is kept only when structures are present, because placeShaped is its only
        // reader here.
        final CaveChunk caves = scratch.caves.keepDensity(structures != Beardifier.EMPTY);
        // Must follow the compose loop, because a piece is kept only when it lies below the lowest
        // composed ground.
        final int pieces = undergroundPieces(pos, starts, layers, scratch.pieces);
        world.caves().carve(pos.x(), pos.z(), window, columns, scratch.pieces, pieces, caves);
        AtlasLoadProgress.mark(AtlasLoadProgress.Stage.CAVES);

        // Unprimed heightmaps; each placement path updates them column by column as blocks are
        // written.
        final Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        final Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        // Identity check against the shared empty beardifier decides between the shaped path and
        // the fast run writer.
        if (structures != Beardifier.EMPTY) {
            // Structures reshape the terrain: each column is settled against the
            // beardifier and written one block at a time.
            final int sections = chunk.getSectionsCount();
            // Each section is acquired once here, so the unlocked block writes in placeShaped can
            // proceed; the finally block releases them even if a write throws.
            for (int s = 0; s < sections; s++) {
                chunk.getSection(s).acquire();
            }
            try {
                for (int i = 0; i < 256; i++) {
                    // The window height is the composed ground height placeShaped builds its base
                    // density from.
                    placeShaped(chunk, structures, scratch, layers[i], caves, world.rocks(),
                            window.heights[ChunkWindow.index(i & 15, i >> 4)], i & 15, i >> 4,
                            oceanFloor, worldSurface);
                }
            } finally {
                for (int s = 0; s < sections; s++) {
                    chunk.getSection(s).release();
                }
            }
        } else {
            // The fast path writes whole runs and replaces uniform sections; bank plants and
            // fallen logs are laid only on this path, so chunks with structures get neither.
            place(chunk, layers, caves, world.rocks(), scratch, oceanFloor, worldSurface);
            plantBanks(chunk, layers, covers, window, energies, litters, seed, scratch.at, worldSurface);
        }

        // Runs after the blocks are written so the ticks land on placed water.
        scheduleRiverSteps(chunk, columns, window);
        AtlasLoadProgress.mark(AtlasLoadProgress.Stage.COVER);
        scheduleCaveWater(chunk, caves);
        // The currents builder is cleared before reuse, so a column with no current keeps nothing
        // from an earlier chunk.
        recordCurrents(chunk, layers, window, caves, scratch.currents.clear());
        // Holds the range snow in the chunk until applyBiomeDecoration settles it after the
        // vanilla features run.
        RangeSnow.keep(chunk, layers);
    }

    /** Runs the vanilla decoration, then settles the snow {@link RangeSnow#keep} held. */
    @Override
    public void applyBiomeDecoration(final WorldGenLevel level, final ChunkAccess chunk,
            final StructureManager structureManager) {
        // Vanilla decoration runs first so the held snow is settled over whatever it placed.
        super.applyBiomeDecoration(level, chunk, structureManager);
        RangeSnow.settle(chunk);
    }

    /**
     * The structure pieces to carve: those near this chunk whose box sits under
     * its lowest ground. Flattened to {@code [minX,minY,minZ,maxX,maxY,maxZ,
     * startMinX,startMinZ,startMaxX,startMaxZ]} in {@code out}; returns the count.
     */
    private static int undergroundPieces(final ChunkPos pos,
            final List<StructureStart> starts,
            final ColumnLayers[] layers, final int[] out) {
        // With no starts the lowest-ground scan is skipped entirely.
        if (starts.isEmpty()) {
            return 0;
        }
        // The lowest solidTop across all 256 columns, so a piece counts as buried only if it sits
        // under every column of the chunk.
        int lowestGround = Integer.MAX_VALUE;
        for (final ColumnLayers column : layers) {
            lowestGround = Math.min(lowestGround, column.solidTop());
        }

        int count = 0;
        for (final StructureStart start : starts) {
            final BoundingBox whole = start.getBoundingBox();
            for (final StructurePiece piece : start.getPieces()) {
                final BoundingBox box = piece.getBoundingBox();
                // A piece is skipped when the buffer is full, when its top reaches within 2 blocks
                // of the lowest ground, or when it is not within 12 of this chunk. Example: lowest
                // ground 60 keeps only pieces whose maxY is 57 or less.
                if (count == MAX_PIECES || box.maxY() >= lowestGround - CARVE_DEPTH
                        || !piece.isCloseToChunk(pos, 12)) {
                    continue;
                }
                // Ten ints per piece, so piece n starts at offset 10n.
                final int o = count++ * 10;
                out[o] = box.minX();
                out[o + 1] = box.minY();
                out[o + 2] = box.minZ();
                out[o + 3] = box.maxX();
                out[o + 4] = box.maxY();
                out[o + 5] = box.maxZ();
                // The whole start's horizontal extent is stored beside each piece's own box.
                out[o + 6] = whole.minX();
                out[o + 7] = whole.minZ();
                out[o + 8] = whole.maxX();
                out[o + 9] = whole.maxZ();
            }
        }
        return count;
    }

    /** Schedules a water fluid tick at every cave position the carve asked for. */
    private static void scheduleCaveWater(final ChunkAccess chunk, final CaveChunk caves) {
        // Cave tick positions are chunk-local in x and z, so the chunk's minimum block coordinates
        // are added; y is already absolute.
        final int minX = chunk.getPos().getMinBlockX();
        final int minZ = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < caves.tickCount(); i++) {
            final BlockPos water = new BlockPos(minX + caves.tickX(i), caves.tickY(i), minZ + caves.tickZ(i));
            // Trigger tick and sub-tick order are both 0, so the water updates on the first fluid
            // tick.
            chunk.getFluidTicks().schedule(new ScheduledTick<>(Fluids.WATER, water, 0, 0));
        }
    }

    /**
     * Records the chunk's river currents: surface flows from the window where a
     * column holds water, otherwise the carved cave river's flow.
     */
    private static void recordCurrents(final ChunkAccess chunk, final ColumnLayers[] layers,
            final ChunkWindow window, final CaveChunk caves, final ChunkCurrents.Builder currents) {
        // The window's flows hold three floats per column: x flow, z flow and speed.
        for (int i = 0; i < 256; i++) {
            final int localX = i & 15;
            final int localZ = i >> 4;
            final int w = ChunkWindow.index(localX, localZ);
            final float speed = window.flows[3 * w + 2];
            final int top = layers[i].waterTop();
            // A surface current needs a positive speed, window water that is not NaN and a
            // composed water top; its depth is the water top minus the solid top.
            if (speed > 0.0F && !Float.isNaN(window.water[w]) && top != Integer.MIN_VALUE) {
                currents.set(localX, localZ, window.flows[3 * w], window.flows[3 * w + 1], speed,
                        top, top - layers[i].solidTop());
            } else if (caves.riverSpeed(localX, localZ) > 0.0F) {
                currents.set(localX, localZ, caves.riverFlowX(localX, localZ),
                        caves.riverFlowZ(localX, localZ), caves.riverSpeed(localX, localZ),
                        caves.riverTop(localX, localZ), caves.riverDepth(localX, localZ));
            }
        }
        // Attaches the built currents to the chunk.
        RiverCurrents.store(chunk, currents);
    }

    /**
     * Writes every composed run into the sections with the caves cut in, holds
     * loose cover over cave openings near the top, and primes both heightmaps.
     */
    private static void place(final ChunkAccess chunk, final ColumnLayers[] layers,
            final CaveChunk caves, final RockPalette rocks, final FillScratch scratch,
            final Heightmap oceanFloor, final Heightmap worldSurface) {
        final LevelChunkSection[] sections = chunk.getSections();
        final int minY = chunk.getMinY();
        final int minX = chunk.getPos().getMinBlockX();
        final int minZ = chunk.getPos().getMinBlockZ();

        // Sections of one material throughout are replaced by a single-value
        // container; the others are acquired once for the per-block writes.
        final boolean[] whole = scratch.wholeSections(sections.length);
        final BlockState[] states = States.BY_MATERIAL;
        for (int s = 0; s < sections.length; s++) {
            // Section s covers 16 blocks from minY + 16s; with minY -64, section 5 covers 16 to
            // 31.
            final int bottom = minY + (s << 4);
            final SurfaceMaterial material = uniformMaterial(layers, bottom, bottom + 15);
            whole[s] = material != null;
            if (material != null) {
                // A uniform section gets a fresh single-value container and keeps its biome
                // container; it is not acquired, and its caves are cut after the column loop.
                sections[s] = new LevelChunkSection(
                        new PalettedContainer<>(states[material.ordinal()], States.STRATEGY),
                        sections[s].getBiomes());
            }
        }
        for (int s = 0; s < sections.length; s++) {
            if (!whole[s]) {
                sections[s].acquire();
            }
        }
        try {
            for (int i = 0; i < 256; i++) {
                final ColumnLayers column = layers[i];
                final int localX = i & 15;
                final int localZ = i >> 4;

                // Runs are inclusive ranges. The inner loop clips each run at section edges: with
                // minY -64, a run from -10 to 20 is written as -10..-1, 0..15 and 16..20.
                for (int run = 0; run < column.runs(); run++) {
                    final SurfaceMaterial material = column.material(run);
                    final BlockState state = states[material.ordinal()];
                    final boolean face = material == SurfaceMaterial.ROCK_FACE;
                    final int to = column.to(run);
                    for (int y = column.from(run); y <= to;) {
                        final int s = (y - minY) >> 4;
                        final int end = Math.min(to, minY + (s << 4) + 15);
                        // Uniform sections already hold this run's material, so their blocks are
                        // left alone here.
                        if (!whole[s]) {
                            final LevelChunkSection section = sections[s];
                            for (int blockY = y; blockY <= end; blockY++) {
                                // Untouched blocks keep the run's state; cave
                                // cells and rock faces go through blockAt.
                                final byte cave = caves.at(localX, blockY, localZ);
                                final BlockState block = cave == 0 && !face
                                        ? state
                                        : blockAt(material, cave, column, rocks,
                                                minX + localX, blockY, minZ + localZ);
                                // Only the low 4 bits address the block inside its section; the
                                // section was acquired, so no lock is taken.
                                section.setBlockState(localX, blockY & 15, localZ, block, false);
                            }
                        }
                        y = end + 1;
                    }
                }

                // A cave opening within six blocks of the top: the real ground is
                // found below it, and loose cover above an opening is swapped for
                // a block that holds.
                int top = column.solidTop();
                // Triggers when the cave opening reaches within 6 blocks of the composed top: a
                // top of 70 with an opening at 66 qualifies.
                if (caves.openTop(localX, localZ) >= top - 6) {
                    // The top becomes the first closed solid cell, and the heightmaps below use it
                    // instead of the composed top.
                    top = openedGround(column, caves, localX, localZ);
                    // Scans the 7 blocks up to the found top, never below -59, so the cell under
                    // each checked y is at least -60.
                    for (int y = Math.max(-59, top - 6); y <= top; y++) {
                        final SurfaceMaterial held = heldCover(column, caves, localX, y, localZ);
                        // Uniform sections are skipped, so held cover is written only into
                        // sections that were acquired.
                        if (held != null && !whole[(y - minY) >> 4]) {
                            sections[(y - minY) >> 4].setBlockState(localX, y & 15, localZ,
                                    states[held.ordinal()], false);
                        }
                    }
                }

                if (top != Integer.MIN_VALUE) {
                    // Both heightmaps take the block state at the final top, which is the opened
                    // ground when a cave broke through.
                    final BlockState solid = states[column.materialAt(top).ordinal()];
                    oceanFloor.update(localX, top, localZ, solid);
                    worldSurface.update(localX, top, localZ, solid);
                }
                // Water and lava raise only the world-surface map; the ocean-floor map keeps the
                // solid top.
                if (column.waterTop() != Integer.MIN_VALUE) {
                    worldSurface.update(localX, column.waterTop(), localZ,
                            states[SurfaceMaterial.WATER.ordinal()]);
                }
                if (column.lavaTop() != Integer.MIN_VALUE) {
                    worldSurface.update(localX, column.lavaTop(), localZ,
                            states[SurfaceMaterial.LAVA.ordinal()]);
                }
            }

            // Uniform sections were skipped above, so their caves are cut now.
            for (int s = 0; s < sections.length; s++) {
                final int bottom = minY + (s << 4);
                if (whole[s] && caves.anyOpen(bottom, bottom + 15)) {
                    // Every column is identical across a uniform section, so the first column's
                    // material at the section bottom stands for all of them.
                    punchCaves(sections[s], layers[0].materialAt(bottom), caves, rocks, minX, minZ, bottom);
                }
            }
        } finally {
            // Releases exactly the sections acquired above, which excludes the uniform ones.
            for (int s = 0; s < sections.length; s++) {
                if (!whole[s]) {
                    sections[s].release();
                }
            }
        }
    }

    /** The material a cave cell turns rock into, indexed by the cave value. */
    private static final @Nullable SurfaceMaterial[] CAVE_MATERIAL =
            {null, null, SurfaceMaterial.LAVA, SurfaceMaterial.WATER, null};

    /** Whether cave walls in this material take the wall rock: bulk rock only. */
    private static boolean bulkRock(final @Nullable SurfaceMaterial material) {
        // Only stone and deepslate take the wall rock; soil, cover and other stones keep their own
        // material beside a cave.
        return material == SurfaceMaterial.STONE || material == SurfaceMaterial.DEEPSLATE;
    }

    /**
     * The block for one column cell: an open cave cell takes its cave state, a
     * rock face takes the palette's face rock, and a cave wall in bulk rock takes
     * the palette's wall rock.
     */
    private static BlockState blockAt(final SurfaceMaterial material, final byte cave,
            final ColumnLayers column, final RockPalette rocks, final int x, final int y, final int z) {
        // An open cell wins over everything, so a rock face is still cut by a cave.
        if (CaveChunk.isOpen(cave)) {
            return States.CAVE[cave];
        }
        if (material == SurfaceMaterial.ROCK_FACE) {
            // Tone and shift come from the column, so the palette varies the face rock by column
            // as well as position.
            return States.BY_MATERIAL[rocks.face(x, y, z, column.faceTone(), column.faceShift()).ordinal()];
        }
        // The wall rock replaces only bulk rock; a wall cell in any other material falls through
        // to that material's own state.
        if (cave == CaveChunk.WALL && bulkRock(material)) {
            return States.BY_MATERIAL[rocks.wall(x, y, z).ordinal()];
        }
        return States.BY_MATERIAL[material.ordinal()];
    }

    /**
     * Where a column's ground sits once its top has been found open: the first
     * solid block scanning down, or y -60 when none is found above it.
     */
    private static int openedGround(final ColumnLayers column, final CaveChunk caves, final int localX,
            final int localZ) {
        // Scans from the composed top down to -59 and returns the first cell that is neither open
        // nor empty.
        for (int y = column.solidTop(); y > -60; y--) {
            if (!CaveChunk.isOpen(caves.at(localX, y, localZ))
                    && column.materialAt(y) != null) {
                return y;
            }
        }
        // With nothing found, a top above -60 yields -60; a top at or below -60 never entered the
        // loop and is returned unchanged.
        return column.solidTop() > -60 ? -60 : column.solidTop();
    }

    /**
     * The block that replaces loose cover sitting right above a cave opening:
     * sand becomes sandstone, red sand terracotta, gravel stone; anything else
     * stays.
     */
    private static @Nullable SurfaceMaterial heldCover(final ColumnLayers column, final CaveChunk caves,
            final int localX, final int y, final int localZ) {
        // Only a closed cell sitting directly on an open cell qualifies; any other position gets
        // null and keeps its block.
        if (CaveChunk.isOpen(caves.at(localX, y, localZ))
                || !CaveChunk.isOpen(caves.at(localX, y - 1, localZ))) {
            return null;
        }
        final SurfaceMaterial material = column.materialAt(y);
        if (material == null) {
            return null;
        }
        // Each loose cover maps to a block that holds its place; every other material returns null
        // and is left as it is.
        return switch (material) {
            case SAND -> SurfaceMaterial.SANDSTONE;
            case RED_SAND -> SurfaceMaterial.TERRACOTTA;
            case GRAVEL -> SurfaceMaterial.STONE;
            default -> null;
        };
    }

    /**
     * Cuts the caves into a uniform section: open cells take their cave state,
     * and cave walls take the wall rock when the section is bulk rock.
     */
    private static void punchCaves(final LevelChunkSection section,
            final @Nullable SurfaceMaterial material, final CaveChunk caves, final RockPalette rocks,
            final int minX, final int minZ, final int bottom) {
        // The wall rock is applied only when the whole section is stone or deepslate.
        final boolean skin = bulkRock(material);
        // Clamped below at -60 and above at the carve's top, so no level outside the carved range
        // is read.
        final int from = Math.max(bottom, -60);
        final int to = Math.min(bottom + 15, caves.top());
        for (int y = from; y <= to; y++) {
            for (int i = 0; i < 256; i++) {
                // Same column layout as elsewhere: x is the low 4 bits of i, z the high bits.
                final byte cave = caves.at(i & 15, y, i >> 4);
                if (CaveChunk.isOpen(cave)) {
                    section.setBlockState(i & 15, y & 15, i >> 4, States.CAVE[cave], false);
                } else if (cave == CaveChunk.WALL && skin) {
                    section.setBlockState(i & 15, y & 15, i >> 4,
                            States.BY_MATERIAL[rocks.wall(minX + (i & 15), y, minZ + (i >> 4)).ordinal()], false);
                }
            }
        }
    }

    /**
     * The shared material when every column is uniform and identical over the
     * span, else {@code null}.
     */
    private static @Nullable SurfaceMaterial uniformMaterial(final ColumnLayers[] layers, final int bottom, final int top) {
        // A first column that is not uniform over the span ends the check at once.
        final SurfaceMaterial material = layers[0].uniformBetween(bottom, top);
        if (material == null) {
            return null;
        }
        // Every other column must be uniform with the same material; one mismatch makes the
        // section non-uniform.
        for (int i = 1; i < layers.length; i++) {
            if (layers[i].uniformBetween(bottom, top) != material) {
                return null;
            }
        }
        return material;
    }

    /**
     * The structure-chunk path: settles one column's layers against the
     * beardifier's density and writes them block by block. Where the shaped
     * surface lands off the composed one, the cover is moved onto it and soil
     * fills in beneath.
     *
     * @param surface the composed ground height the base density is taken from
     */
    private static void placeShaped(final ChunkAccess chunk, final Beardifier structures,
            final FillScratch scratch, final ColumnLayers layers, final CaveChunk caves,
            final RockPalette rocks, final float surface, final int localX, final int localZ,
            final Heightmap oceanFloor, final Heightmap worldSurface) {
        final BlockState[] states = States.BY_MATERIAL;
        final int minY = chunk.getMinY();
        final int maxY = chunk.getMaxY();
        // The composed top material becomes the cover, and the block under it the soil used for
        // fills.
        final int solidTop = layers.solidTop();
        final SurfaceMaterial cover = layers.materialAt(solidTop);
        SurfaceMaterial soil = layers.materialAt(solidTop - 1);
        // A missing, water or bedrock soil would make odd fill, so dirt is used instead.
        if (soil == null || soil == SurfaceMaterial.WATER || soil == SurfaceMaterial.BEDROCK) {
            soil = SurfaceMaterial.DIRT;
        }
        // Reused, possibly longer than this height; every entry up to maxY - minY is written in
        // the loop before it is read.
        final SurfaceMaterial[] column = scratch.shapedColumn(maxY - minY + 1);
        final BlockContext context = scratch.context;
        final int worldX = chunk.getPos().getMinBlockX() + localX;
        final int worldZ = chunk.getPos().getMinBlockZ() + localZ;

        // Tracks the highest solid, non-fluid cell after shaping; it stays at MIN_VALUE if nothing
        // solid remains.
        int newTop = Integer.MIN_VALUE;
        for (int y = minY; y <= maxY; y++) {
            final SurfaceMaterial composed = layers.materialAt(y);
            // Any composed material except water counts as rock here, lava included.
            final boolean rock = composed != null && composed != SurfaceMaterial.WATER;
            SurfaceMaterial material = composed;

            // The same cave replacements the fast path makes.
            final byte cave = caves.at(localX, y, localZ);
            // Open cells in rock take the cave's lava or water, or nothing; wall cells in bulk
            // rock take the palette's wall rock.
            if (rock && CaveChunk.isOpen(cave)) {
                material = CAVE_MATERIAL[cave];
            } else if (cave == CaveChunk.WALL && bulkRock(composed)) {
                material = rocks.wall(worldX, y, worldZ);
            }

            // The bottom cell is never reshaped, so the column's floor block stays as composed.
            if (y > minY) {
                // The context is reused for every block; a beard of exactly 0 means no structure
                // reaches here and the cell keeps its material.
                final double beard = structures.compute(context.at(worldX, y, worldZ));
                if (beard != 0.0) {
                    double density = density(surface, y);
                    // Only a negative beard is capped, to -0.6; a positive beard keeps its full
                    // value.
                    double cut = Math.max(beard, -MAX_CARVE);
                    if (rock) {
                        // Rock is held to the cave density; deep below the
                        // surface the structure's density applies uncapped.
                        final double open = caves.density(localX, y, localZ) * CAVE_STIFFNESS;
                        // Deeper than 16 below the top, rock density is capped at 0.4 and the
                        // structure's density applies without the -0.6 cap. Example: top 70, y 50
                        // takes this branch.
                        if (y < solidTop - DEEP_BELOW) {
                            density = Math.min(DEEP_ROCK, open);
                            cut = beard;
                        } else {
                            density = Math.min(density, open);
                        }
                    }
                    // Example: surface 64, y 62 gives depth 2 and density 0.3; a beard of -0.5
                    // gives -0.2, so the cell is cleared. At y 66 a beard of 0.5 against -0.2
                    // gives 0.3, so the cell fills.
                    final boolean solid = density + cut > 0.0;
                    final boolean wasSolid = material != null
                            && material != SurfaceMaterial.WATER && material != SurfaceMaterial.LAVA;
                    if (solid && !wasSolid) {
                        // A filled cell more than 2 below the composed top gets its composed
                        // material back; nearer the surface it gets the soil.
                        material = rock && y < solidTop - CARVE_DEPTH ? composed : soil;
                    } else if (!solid && wasSolid) {
                        // A cleared cell becomes water when it is at or below the water top and
                        // within 9 blocks under the old top; otherwise it is left empty.
                        material = y <= layers.waterTop() && y > solidTop - 10 ? SurfaceMaterial.WATER : null;
                    }
                }
            }
            column[y - minY] = material;
            // Water and lava never raise the new top.
            if (material != null && material != SurfaceMaterial.WATER && material != SurfaceMaterial.LAVA) {
                newTop = y;
            }
        }

        // When the shaped top differs from the composed one, the cover moves onto it.
        if (newTop != Integer.MIN_VALUE && cover != null && newTop != solidTop) {
            column[newTop - minY] = cover;
            // Example: top raised from 64 to 67; the cover now sits at 67 and the old cover block
            // at 64 turns to soil if it is still cover.
            if (newTop > solidTop) {
                // Ground was raised: the old cover block becomes soil.
                if (column[solidTop - minY] == cover) {
                    column[solidTop - minY] = soil;
                }
            } else {
                // When the top sank, up to 2 blocks under the new top become soil, leaving empty,
                // water and bedrock cells alone and never touching the bottom cell.
                for (int y = newTop - 1; y >= Math.max(minY + 1, newTop - 2); y--) {
                    final SurfaceMaterial below = column[y - minY];
                    if (below != null && below != SurfaceMaterial.WATER && below != SurfaceMaterial.BEDROCK) {
                        column[y - minY] = soil;
                    }
                }
            }
        }

        int waterTop = Integer.MIN_VALUE;
        for (int y = minY; y <= maxY; y++) {
            final SurfaceMaterial material = column[y - minY];
            if (material == null) {
                continue;
            }
            // Rock faces are resolved per block through the palette; every other material uses its
            // fixed state.
            final BlockState block = material == SurfaceMaterial.ROCK_FACE
                    ? states[rocks.face(worldX, y, worldZ, layers.faceTone(), layers.faceShift()).ordinal()]
                    : states[material.ordinal()];
            // Sections were acquired by fill, so writes go through without locking.
            chunk.getSection(chunk.getSectionIndex(y)).setBlockState(localX, y & 15, localZ, block, false);
            // Records the highest water at any height, or lava only above the new top.
            if (material == SurfaceMaterial.WATER || material == SurfaceMaterial.LAVA && y > newTop) {
                waterTop = y;
            }
        }

        if (newTop != Integer.MIN_VALUE) {
            // The new top holds a solid material by how it was set, so its state is never null
            // here.
            final BlockState solid = states[column[newTop - minY].ordinal()];
            oceanFloor.update(localX, newTop, localZ, solid);
            worldSurface.update(localX, newTop, localZ, solid);
        }
        // Fluid above the ground raises only the world-surface map.
        if (waterTop > newTop) {
            worldSurface.update(localX, waterTop, localZ, states[column[waterTop - minY].ordinal()]);
        }
    }

    /**
     * The base density of a column at {@code y}: depth below the surface scaled
     * by 0.15, height above it by 0.1.
     */
    static double density(final float surface, final int y) {
        final double depth = surface - y;
        return depth > 0.0 ? depth * STIFFNESS_BELOW : depth * STIFFNESS_ABOVE;
    }

    /** Schedules a water fluid tick at every river step the window reports. */
    private static void scheduleRiverSteps(final ChunkAccess chunk, final ColumnComposer columns,
            final ChunkWindow window) {
        for (int i = 0; i < 256; i++) {
            // MIN_VALUE means the column has no river step.
            final int top = window.riverStep(columns, i & 15, i >> 4);
            if (top != Integer.MIN_VALUE) {
                final BlockPos lip = new BlockPos(chunk.getPos().getMinBlockX() + (i & 15), top,
                        chunk.getPos().getMinBlockZ() + (i >> 4));
                // Same tick timing as cave water: trigger tick 0, sub-tick 0.
                chunk.getFluidTicks().schedule(new ScheduledTick<>(Fluids.WATER, lip, 0, 0));
            }
        }
    }

    /** Grows bank and water plants, or lays a fallen log where the debris roll asks for one. */
    private static void plantBanks(final ChunkAccess chunk, final ColumnLayers[] layers,
            final SurfaceCover[] covers, final ChunkWindow window, final float[] energies,
            final float[] patches, final long seed, final BlockPos.MutableBlockPos at,
            final Heightmap worldSurface) {
        final int minX = chunk.getPos().getMinBlockX();
        final int minZ = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < 256; i++) {
            final int localX = i & 15;
            final int localZ = i >> 4;
            final ColumnLayers column = layers[i];
            final int top = column.solidTop();
            final int waterTop = column.waterTop();
            // Water depth above the ground, 0 for a dry column.
            final int depth = waterTop == Integer.MIN_VALUE ? 0 : waterTop - top;
            final SurfaceMaterial ground = column.materialAt(top);
            // A column whose top has no material gets no plant or log.
            if (ground == null) {
                continue;
            }
            // Bank rise is used only for dry columns; submerged ones pass NaN.
            final float rise = depth > 0 ? Float.NaN : window.bankRise(localX, localZ);
            final int x = minX + localX;
            final int z = minZ + localZ;
            // The plant and debris rolls use different salts, so at one position they vary
            // independently.
            final float roll = BankFlora.roll(seed, x, z, BankFlora.SALT_PLANT);
            // Fallen logs are tried only on dry columns; a log that cannot be laid falls through
            // to a plant.
            if (depth == 0) {
                final float debrisRoll = BankFlora.roll(seed, x, z, BankFlora.SALT_DEBRIS);
                final BankFlora.Debris debris = BankFlora.debris(covers[i], ground,
                        window.bankRise(localX, localZ), debrisRoll);
                if (debris != BankFlora.Debris.NONE
                        && layDebris(chunk, layers, localX, localZ, top, debris, debrisRoll, at, worldSurface)) {
                    continue;
                }
            }
            final SurfacePlant plant = BankFlora.choose(covers[i], ground, depth, rise, energies[i], roll,
                    patches[i]);
            if (plant == SurfacePlant.NONE) {
                continue;
            }
            switch (plant) {
                case LILY_PAD -> {
                    // A lily pad goes on the water surface only if the block above it is air.
                    if (chunk.getBlockState(at.set(x, waterTop + 1, z)).isAir()) {
                        chunk.setBlockState(at, Blocks.LILY_PAD.defaultBlockState(), 0);
                        worldSurface.update(localX, waterTop + 1, localZ, Blocks.LILY_PAD.defaultBlockState());
                    }
                }
                // Seagrass is set on the bed with no check of the block above.
                case SEAGRASS -> chunk.setBlockState(at.set(x, top + 1, z), Blocks.SEAGRASS.defaultBlockState(), 0);
                case TALL_SEAGRASS -> {
                    chunk.setBlockState(at.set(x, top + 1, z), Plants.TALL_SEAGRASS_LOWER, 0);
                    chunk.setBlockState(at.set(x, top + 2, z), Plants.TALL_SEAGRASS_UPPER, 0);
                }
                case SUGAR_CANE -> {
                    if (waterBeside(layers, localX, localZ, top)
                            && chunk.getBlockState(at.set(x, top + 1, z)).isAir()) {
                        // Height is 1 to 3: roll 0.5 gives (int) 10.5 = 10, 10 % 3 = 1, so 2
                        // blocks.
                        final int height = 1 + (int) (roll * 21.0F) % 3;
                        // Growth stops at the first block that is not air.
                        for (int y = top + 1; y <= top + height && chunk.getBlockState(at.set(x, y, z)).isAir(); y++) {
                            chunk.setBlockState(at, Blocks.SUGAR_CANE.defaultBlockState(), 0);
                            worldSurface.update(localX, y, localZ, Blocks.SUGAR_CANE.defaultBlockState());
                        }
                    }
                }
                case TALL_GRASS, LARGE_FERN -> {
                    final boolean grass = plant == SurfacePlant.TALL_GRASS;
                    // Both halves need air before either is set, so a half plant is never left.
                    if (chunk.getBlockState(at.set(x, top + 1, z)).isAir()
                            && chunk.getBlockState(at.set(x, top + 2, z)).isAir()) {
                        chunk.setBlockState(at.set(x, top + 1, z),
                                grass ? Plants.TALL_GRASS_LOWER : Plants.LARGE_FERN_LOWER, 0);
                        chunk.setBlockState(at.set(x, top + 2, z),
                                grass ? Plants.TALL_GRASS_UPPER : Plants.LARGE_FERN_UPPER, 0);
                        worldSurface.update(localX, top + 2, localZ, Plants.TALL_GRASS_UPPER);
                    }
                }
                default -> {
                    // One-block plants come from the ordinal table and need air above the ground.
                    if (chunk.getBlockState(at.set(x, top + 1, z)).isAir()) {
                        chunk.setBlockState(at, Plants.SINGLE[plant.ordinal()], 0);
                        worldSurface.update(localX, top + 1, localZ, Plants.SINGLE[plant.ordinal()]);
                    }
                }
            }
        }
    }

    /** Whether a neighbouring column in this chunk holds water level with or above {@code top}. */
    private static boolean waterBeside(final ColumnLayers[] layers, final int localX, final int localZ,
            final int top) {
        // Only the four neighbours inside this chunk are checked; an edge column has fewer.
        for (final int[] step : NEIGHBOURS) {
            final int nx = localX + step[0];
            final int nz = localZ + step[1];
            if (nx >= 0 && nz >= 0 && nx <= 15 && nz <= 15) {
                final ColumnLayers beside = layers[nz * 16 + nx];
                // A neighbour qualifies when its water reaches at least this top while its ground
                // sits lower.
                if (beside.waterTop() >= top && beside.solidTop() < top) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Offsets in the order +x, -x, +z, -z.
     */
    private static final int[][] NEIGHBOURS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /** Bed energy of still water. */
    private static final float STILL_ENERGY = 0.05F;

    /**
     * Lays a fallen log of three to five blocks along x or z, if every column it
     * covers is dry, level with this one and open above; returns whether it did.
     */
    private static boolean layDebris(final ChunkAccess chunk, final ColumnLayers[] layers, final int localX,
            final int localZ, final int top, final BankFlora.Debris debris, final float roll,
            final BlockPos.MutableBlockPos at, final Heightmap worldSurface) {
        final int minX = chunk.getPos().getMinBlockX();
        final int minZ = chunk.getPos().getMinBlockZ();
        // Axis from the roll: 0.1234 gives 123.4 % 2 = 1.4, so the log lies along z.
        final boolean alongX = roll * 1000.0F % 2.0F < 1.0F;
        // Length 3 to 5: 0.1234 * 7919 is 977.2, truncated to 977, and 977 % 3 = 2 gives 5.
        final int length = 3 + (int) (roll * 7919.0F) % 3;
        final int stepX = alongX ? 1 : 0;
        final int stepZ = alongX ? 0 : 1;
        // The first pass checks every cell before anything is written, so a failed check leaves
        // the chunk untouched. The log runs only toward +x or +z and never crosses the chunk edge.
        for (int k = 0; k < length; k++) {
            final int lx = localX + stepX * k;
            final int lz = localZ + stepZ * k;
            if (lx > 15 || lz > 15) {
                return false;
            }
            final ColumnLayers ground = layers[lz * 16 + lx];
            // Each covered column must share this top, hold no water and have air above.
            if (ground.solidTop() != top || ground.waterTop() != Integer.MIN_VALUE
                    || !chunk.getBlockState(at.set(minX + lx, top + 1, minZ + lz)).isAir()) {
                return false;
            }
        }
        // Log type from the roll; oak appears twice, so it takes 2 of the 4 slots. The axis
        // follows the log's direction.
        final BlockState state = Plants.LOGS[(int) (roll * 104729.0F) % Plants.LOGS.length]
                .setValue(RotatedPillarBlock.AXIS, alongX ? Direction.Axis.X : Direction.Axis.Z);
        for (int k = 0; k < length; k++) {
            final int lx = localX + stepX * k;
            final int lz = localZ + stepZ * k;
            chunk.setBlockState(at.set(minX + lx, top + 1, minZ + lz), state, 0);
            // The heightmap takes chunk-local coordinates, unlike the block write.
            worldSurface.update(lx, top + 1, lz, state);
        }
        return true;
    }

    /** Plant and log states used by {@link #plantBanks}. */
    private static final class Plants {
        /**
         * Indexed by SurfacePlant ordinal; only the seven plants set below have states.
         */
        static final BlockState[] SINGLE = new BlockState[SurfacePlant.values().length];
        static final BlockState TALL_GRASS_LOWER = Blocks.TALL_GRASS.defaultBlockState();
        /**
         * The upper halves differ from the lower ones only in the HALF property.
         */
        static final BlockState TALL_GRASS_UPPER = TALL_GRASS_LOWER.setValue(DoublePlantBlock.HALF,
                DoubleBlockHalf.UPPER);
        static final BlockState LARGE_FERN_LOWER = Blocks.LARGE_FERN.defaultBlockState();
        static final BlockState LARGE_FERN_UPPER = LARGE_FERN_LOWER.setValue(DoublePlantBlock.HALF,
                DoubleBlockHalf.UPPER);
        static final BlockState TALL_SEAGRASS_LOWER = Blocks.TALL_SEAGRASS.defaultBlockState();
        static final BlockState TALL_SEAGRASS_UPPER = TALL_SEAGRASS_LOWER.setValue(DoublePlantBlock.HALF,
                DoubleBlockHalf.UPPER);
        /**
         * Oak is listed twice so layDebris picks it twice as often.
         */
        static final BlockState[] LOGS = {Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_LOG.defaultBlockState(),
                Blocks.SPRUCE_LOG.defaultBlockState(), Blocks.BIRCH_LOG.defaultBlockState()};

        static {
            SINGLE[SurfacePlant.SHORT_GRASS.ordinal()] = Blocks.SHORT_GRASS.defaultBlockState();
            SINGLE[SurfacePlant.FERN.ordinal()] = Blocks.FERN.defaultBlockState();
            SINGLE[SurfacePlant.MOSS_CARPET.ordinal()] = Blocks.MOSS_CARPET.defaultBlockState();
            SINGLE[SurfacePlant.POPPY.ordinal()] = Blocks.POPPY.defaultBlockState();
            SINGLE[SurfacePlant.OXEYE_DAISY.ordinal()] = Blocks.OXEYE_DAISY.defaultBlockState();
            SINGLE[SurfacePlant.AZURE_BLUET.ordinal()] = Blocks.AZURE_BLUET.defaultBlockState();
            SINGLE[SurfacePlant.ALLIUM.ordinal()] = Blocks.ALLIUM.defaultBlockState();
        }
    }

    /**
     * The river bed energy of a window column: NaN without a channel, the still
     * energy for still water, a pond's own energy, else the carver's from flow
     * speed and bend.
     */
    private static float bedEnergy(final ChunkWindow window, final int w, final WatershedSettings rivers) {
        // Channel values: NaN means no channel, -1 still water, and a value pondOf recognises a
        // pond; anything else is a flowing river.
        final float discharge = window.channels[w];
        if (Float.isNaN(discharge)) {
            return Float.NaN;
        }
        if (discharge == -1.0F) {
            return STILL_ENERGY;
        }
        final RiverSource pond = RiverCarver.pondOf(discharge);
        if (pond != null) {
            return pond.bedEnergy;
        }
        // Speed is the third float of the column's flow triple; the discharge decides whether the
        // settings treat it as a brook.
        return RiverCarver.bedEnergy(window.flows[3 * w + 2], rivers.isBrook(discharge), window.bends[w]);
    }

    /** A mutable {@link DensityFunction.FunctionContext} reused across the fill pass. */
    private static final class BlockContext implements DensityFunction.FunctionContext {
        private int x;
        private int y;
        private int z;

        BlockContext at(final int blockX, final int blockY, final int blockZ) {
            this.x = blockX;
            this.y = blockY;
            this.z = blockZ;
            // Returns itself so the call can be passed straight to the beardifier.
            return this;
        }

        @Override public int blockX() { return this.x; }
        @Override public int blockY() { return this.y; }
        @Override public int blockZ() { return this.z; }
    }

    /** Composed single-column layers, shared by {@link #getBaseColumn} and {@link #getBaseHeight}. */
    private ColumnLayers column(final int x, final int z, final LevelHeightAccessor height, final boolean rivers) {
        // A one-column version of the fill's compose, with zero slope, no riverside and no ground
        // override. The result is the thread's shared queryLayers, so a second call on the same
        // thread overwrites it.
        final FillScratch scratch = SCRATCH.get();
        final CarvedColumn carved = scratch.carved;
        final AtlasWorld world = world();
        world.sampleColumn(x, z, carved);
        SurfaceCover cover = SurfaceCover.SOIL;
        if (rivers && getBiomeSource() instanceof AtlasBiomeSource biomes) {
            // Cover comes from the biome cell holding the block, and only when the caller asks for
            // rivers and the source is Atlas.
            cover = biomes.cellCover(QuartPos.fromBlock(x), QuartPos.fromBlock(z));
        }
        composer(height).compose(carved.surface, carved.waterLevel, carved.lavaLevel,
                0.0F, cover, false, world.rockLine(x, z), world.snowLine(x, z),
                world.surfaceNoise().cliffSlope(x, z), GroundOverride.NONE, scratch.queryLayers);
        return scratch.queryLayers;
    }

    @Override
    public int getBaseHeight(final int x, final int z, final Heightmap.Types type,
            final LevelHeightAccessor height, final RandomState noiseConfig) {
        // Rivers are off, so the cover stays soil.
        final ColumnLayers layers = column(x, z, height, false);
        int top = layers.solidTop();
        // Water and lava raise the height only for heightmap types whose opacity test accepts
        // that block.
        if (layers.waterTop() != Integer.MIN_VALUE
                && type.isOpaque().test(States.BY_MATERIAL[SurfaceMaterial.WATER.ordinal()])) {
            top = Math.max(top, layers.waterTop());
        }
        if (layers.lavaTop() != Integer.MIN_VALUE
                && type.isOpaque().test(States.BY_MATERIAL[SurfaceMaterial.LAVA.ordinal()])) {
            top = Math.max(top, layers.lavaTop());
        }
        // Returns the first position above the top. Example: solid top 63 and water top 64, with a
        // type that counts water, gives 65.
        return top + 1;
    }

    @Override
    public NoiseColumn getBaseColumn(final int x, final int z, final LevelHeightAccessor height,
            final RandomState noiseConfig) {
        // Rivers are on here, so the column's cover follows the biome cell.
        final ColumnLayers layers = column(x, z, height, true);
        // Entry y holds the block at minY + y.
        final BlockState[] column = new BlockState[height.getHeight()];
        final BlockState air = Blocks.AIR.defaultBlockState();
        for (int y = 0; y < column.length; y++) {
            final SurfaceMaterial material = layers.materialAt(height.getMinY() + y);
            column[y] = material == null ? air : States.BY_MATERIAL[material.ordinal()];
        }
        return new NoiseColumn(height.getMinY(), column);
    }

    /** The surface is composed during the fill. */
    @Override
    public void buildSurface(final WorldGenRegion region, final StructureManager structureManager,
            final RandomState randomState, final ChunkAccess chunk) {
    }

    /** Caves are carved during the fill; vanilla carvers do not run. */
    @Override
    public void applyCarvers(final WorldGenRegion region, final long seed, final RandomState randomState,
            final BiomeManager biomeManager, final StructureManager structureManager, final ChunkAccess chunk) {
    }

    @Override
    public void spawnOriginalMobs(final WorldGenRegion region) {
        final ChunkPos center = region.getCenter();
        // The biome is taken at the top of the region's centre column.
        final Holder<Biome> biome = region.getBiome(center.getWorldPosition().atY(region.getMaxY()));
        final WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(RandomSupport.generateUniqueSeed()));
        // The decoration seed resets the random from the world seed and the chunk corner, so the
        // spawns depend only on those.
        random.setDecorationSeed(region.getSeed(), center.getMinBlockX(), center.getMinBlockZ());
        NaturalSpawner.spawnMobsForChunkGeneration(region, biome, center, random);
    }

    @Override
    public int getGenDepth() {
        // With a minimum of -64 this covers Y -64 to 319.
        return GEN_DEPTH;
    }

    @Override
    public int getSeaLevel() {
        // Taken from the profile, the same sea level the composer uses.
        return this.profile.seaLevel();
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    @Override
    public void addDebugScreenInfo(final List<String> info, final RandomState randomState, final BlockPos pos) {
        // Unlike world(), this never binds seed 0; an unbound generator adds no lines.
        final AtlasWorld world = this.world;
        if (world == null) {
            return;
        }
        // Reuses the thread's scratch column and terrain sample.
        final CarvedColumn column = SCRATCH.get().carved;
        world.sampleColumn(pos.getX(), pos.getZ(), column);
        info.add(String.format(Locale.ROOT, "Atlas: zone %s, ground %.1f%s",
                world.getZoneTag(pos.getX(), pos.getZ()).serializedName(), column.surface,
                column.hasWater()
                        ? String.format(Locale.ROOT, ", river water %.1f", column.waterLevel)
                        : ""));

        final TerrainColumn terrain = SCRATCH.get().terrain;
        world.terrain().sampleColumn(pos.getX(), pos.getZ(), terrain);
        final String landform = terrain.landform != LandformKind.NONE
                ? terrain.landform.name().toLowerCase(Locale.ROOT) : "-";
        info.add(String.format(Locale.ROOT, "Atlas: landform %s, climate %.1f C, humidity %.2f",
                landform, world.getMeanTemperature(pos.getX(), pos.getZ()),
                world.getHumidity(pos.getX(), pos.getZ())));

        // The underground space is looked up only more than 8 blocks under the sampled surface.
        final UndergroundSpace space = pos.getY() < column.surface - 8.0F
                ? world.getUndergroundSpaceAt(pos.getX(), pos.getY(), pos.getZ()) : null;
        if (space != null) {
            info.add(String.format(Locale.ROOT, "Atlas: underground %s, floor %d, headroom %d",
                    space.tag().serializedName(), space.floorY(), space.headroom()));
        }
    }

    /** Per-thread buffers reused by every fill and column query. */
    private static final class FillScratch {
        final ChunkWindow window = new ChunkWindow();
        /**
         * The 8 by 8 biome cell grid around a chunk.
         */
        final SurfaceCover[] cells = new SurfaceCover[64];
        final SurfaceCover[] covers = new SurfaceCover[256];
        final ColumnLayers[] layers = new ColumnLayers[256];
        final ColumnLayers queryLayers = new ColumnLayers();
        final CarvedColumn carved = new CarvedColumn();
        final ChunkCurrents.Builder currents = new ChunkCurrents.Builder();
        final TerrainColumn terrain = new TerrainColumn();
        final BlockContext context = new BlockContext();
        final CaveChunk caves = new CaveChunk();
        /**
         * Ten ints per buried piece, up to 48 pieces.
         */
        final int[] pieces = new int[MAX_PIECES * 10];
        final float[] energies = new float[256];
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        /**
         * Grown on demand and never shrunk, so they can be longer than asked for.
         */
        private boolean[] whole = new boolean[0];
        private SurfaceMaterial[] shaped = new SurfaceMaterial[0];

        FillScratch() {
            // The compose step writes into these instances, so each slot needs one before the
            // first fill.
            for (int i = 0; i < layers.length; i++) {
                layers[i] = new ColumnLayers();
            }
        }

        /**
         * Returns the current array once it holds at least the requested count; callers read only
         * the first entries.
         */
        boolean[] wholeSections(final int sections) {
            if (whole.length < sections) {
                whole = new boolean[sections];
            }
            return whole;
        }

        SurfaceMaterial[] shapedColumn(final int height) {
            if (shaped.length < height) {
                shaped = new SurfaceMaterial[height];
            }
            return shaped;
        }
    }

    /** Block states for every surface material and cave value. */
    private static final class States {
        /**
         * Filled for every enum constant, since the switch below has no default and must cover
         * them all.
         */
        static final BlockState[] BY_MATERIAL = new BlockState[SurfaceMaterial.values().length];
        /**
         * Used to build the single-value containers for uniform sections.
         */
        static final Strategy<BlockState> STRATEGY = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
        /**
         * Indexed by cave value: 0 and 1 give air, 2 lava, 3 water.
         */
        static final BlockState[] CAVE = {Blocks.AIR.defaultBlockState(), Blocks.AIR.defaultBlockState(),
                Blocks.LAVA.defaultBlockState(), Blocks.WATER.defaultBlockState()};

        static {
            for (final SurfaceMaterial material : SurfaceMaterial.values()) {
                BY_MATERIAL[material.ordinal()] = switch (material) {
                    case SAND -> Blocks.SAND.defaultBlockState();
                    case RED_SAND -> Blocks.RED_SAND.defaultBlockState();
                    case GRAVEL -> Blocks.GRAVEL.defaultBlockState();
                    case BEDROCK -> Blocks.BEDROCK.defaultBlockState();
                    case DEEPSLATE -> Blocks.DEEPSLATE.defaultBlockState();
                    case STONE -> Blocks.STONE.defaultBlockState();
                    case DIRT -> Blocks.DIRT.defaultBlockState();
                    case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
                    case SANDSTONE -> Blocks.SANDSTONE.defaultBlockState();
                    case TERRACOTTA -> Blocks.TERRACOTTA.defaultBlockState();
                    case CLAY -> Blocks.CLAY.defaultBlockState();
                    case MYCELIUM -> Blocks.MYCELIUM.defaultBlockState();
                    case PODZOL -> Blocks.PODZOL.defaultBlockState();
                    case MUD -> Blocks.MUD.defaultBlockState();
                    case SNOW -> Blocks.SNOW_BLOCK.defaultBlockState();
                    case WATER -> Blocks.WATER.defaultBlockState();
                    case LAVA -> Blocks.LAVA.defaultBlockState();
                    case TUFF -> Blocks.TUFF.defaultBlockState();
                    case BASALT -> Blocks.BASALT.defaultBlockState();
                    case ANDESITE -> Blocks.ANDESITE.defaultBlockState();
                    case DIORITE -> Blocks.DIORITE.defaultBlockState();
                    case CALCITE -> Blocks.CALCITE.defaultBlockState();
                    case GRANITE -> Blocks.GRANITE.defaultBlockState();
                    case OBSIDIAN -> Blocks.OBSIDIAN.defaultBlockState();
                    case MAGMA -> Blocks.MAGMA_BLOCK.defaultBlockState();
                    case COBBLESTONE -> Blocks.COBBLESTONE.defaultBlockState();
                    case MOSSY_COBBLESTONE -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
                    case ROOTED_DIRT -> Blocks.ROOTED_DIRT.defaultBlockState();
                    case MOSS_BLOCK -> Blocks.MOSS_BLOCK.defaultBlockState();
                    case COARSE_DIRT -> Blocks.COARSE_DIRT.defaultBlockState();
                    // A rock face reads as plain stone here; the placement paths resolve the real
                    // face rock through the palette.
                    case ROCK_FACE -> Blocks.STONE.defaultBlockState();
                };
            }
        }
    }

    /** Noise scratch slots for the per-chunk surface lines and detail noise. */
    private static final int SLOT_ROCK_LINE = 5;
    /**
     * The slots follow one another and must stay distinct, since all five arrays are held at once.
     */
    private static final int SLOT_SNOW_LINE = 6;
    private static final int SLOT_CLIFF_SLOPE = 7;
    private static final int SLOT_LITTER = 8;
    private static final int SLOT_OUTCROP = 9;

    /** Density scale below and above the surface. */
    private static final double STIFFNESS_BELOW = 0.15;
    /**
     * Above the surface density falls off more slowly than it grows below it.
     */
    private static final double STIFFNESS_ABOVE = 0.1;

    /** Most a structure's negative density can carve near the surface. */
    private static final double MAX_CARVE = 0.6;

    /** Scale applied to the cave density when rock is shaped. */
    private static final double CAVE_STIFFNESS = 0.15;

    /** Depth below the composed top where rock shaping takes the structure's full density. */
    private static final int DEEP_BELOW = 16;
    /**
     * Cap on rock density once the shaped cell is more than 16 below the composed top.
     */
    private static final double DEEP_ROCK = 0.4;
}
