/*
 * Generates chunks through a shared server level and checks them against the generator's own
 * queries: base heights, base columns, heightmaps, kept fluid ticks and the debug line. Other
 * tests place a single-piece structure start in a fresh server of the same seed and compare the
 * chunk with the plain one, to see the ground lowered inside the piece and the caves widened.
 * Further tests cover the river-currents attachment, range snow booked by the fill and laid later,
 * the biome source before and after binding, and the syncing of currents into a client-side chunk.
 * generator and level are set once in world() and shared by every test.
 */
package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.biome.BiomeChooser;
import com.brarora.atlas.worldgen.biome.BiomeRole;
import com.brarora.atlas.worldgen.biome.ColumnBiome;
import com.brarora.atlas.worldgen.river.ChunkCurrents;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.ScheduledTick;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chunks generated through a server's chunk cache, the biomes, the river currents. */
class AtlasChunkGenerationTest {

    private static AtlasChunkGenerator generator;
    private static ServerLevel level;

    @BeforeAll
    static void world() {
        generator = AtlasWorlds.generator();
        level = AtlasWorlds.server().overworld();
    }

    /**
     * Reads the WORLD_SURFACE height of the column and returns the block there. It moves the
     * passed mutable position as a side effect.
     */
    private static BlockState top(LevelChunk chunk, BlockPos.MutableBlockPos at, int x, int z) {
        return chunk.getBlockState(at.set(x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), z));
    }

    @Test
    void dryLandChunkMatchesTheGeneratorsColumnsAndHeightmaps() {
        LevelChunk chunk = AtlasWorlds.load(level, 0, 0);
        RandomState noise = level.getChunkSource().randomState();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 256; i++) {
            // Low four bits give x and the rest give z; for example i = 37 gives x = 5, z = 2. In
            // chunk (0, 0) local and world coordinates coincide.
            int x = i & 15;
            int z = i >> 4;
            // getBaseHeight is the first free Y; with no water both heightmap types agree on it.
            int free = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, noise);
            assertEquals(free, generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, noise));
            // The chunk heightmap reports the top solid block, one under the first free Y.
            assertEquals(free - 1, chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z));
            assertTrue(chunk.getBlockState(at.set(x, free - 1, z)).blocksMotion());
            // Plants stand at most three blocks over the ground; the surface heightmap tops them.
            int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            // The lowest allowed value is bare ground (free - 1); the highest is three blocks of
            // plant over it (free + 2).
            assertTrue(surface >= free - 1 && surface <= free + 2, "surface " + surface + " over ground " + free);
            assertFalse(chunk.getBlockState(at.set(x, surface, z)).isAir());
            for (int y = surface + 1; y <= chunk.getMaxY(); y++) {
                assertTrue(chunk.getBlockState(at.set(x, y, z)).isAir());
            }
            NoiseColumn column = generator.getBaseColumn(x, z, level, noise);
            // assertSame works because equal block states are shared instances, so the four blocks
            // under the ground must be the column's own states.
            for (int y = free - 4; y < free; y++) {
                assertSame(column.getBlock(y), chunk.getBlockState(at.set(x, y, z)));
            }
            assertTrue(column.getBlock(free).isAir());
        }

        // Cave water is left to flow: its ticks are kept on the chunk.
        assertFalse(chunk.getFluidTicks().getAll().isEmpty());
        // Each kept tick must be water, lie inside this chunk, and sit on a water block.
        for (ScheduledTick<Fluid> tick : chunk.getFluidTicks().getAll()) {
            assertSame(Fluids.WATER, tick.type());
            assertEquals(chunk.getPos(), ChunkPos.containing(tick.pos()));
            assertTrue(chunk.getBlockState(tick.pos()).is(Blocks.WATER), tick::toString);
        }

        List<String> info = new ArrayList<>();
        generator.addDebugScreenInfo(info, noise, new BlockPos(8, 70, 8));
        // The first debug line starts with the serialized name of the zone tag at the queried
        // column.
        assertTrue(info.getFirst().startsWith("Atlas: zone " + generator.world().getZoneTag(8, 8).serializedName() + ", ground "));
    }

    @Test
    void lavaRaisesTheBaseHeightWhereTheSurfaceHeightmapCountsIt() {
        // Seed 42 with the default profile: a crater's lava stands in chunk (-53, 53).
        AtlasChunkGenerator volcanic = AtlasWorlds.decode("{}");
        // A separate server built from a generator decoded with an empty profile.
        ServerLevel craters = AtlasWorlds.server(volcanic).overworld();
        LevelChunk chunk = AtlasWorlds.load(craters, -53, 53);
        RandomState noise = craters.getChunkSource().randomState();
        int lava = 0;
        for (int i = 0; i < 256; i++) {
            // Chunk -53 starts at x = -53 * 16 = -848, and chunk 53 starts at z = 848.
            int x = -848 + (i & 15);
            int z = 848 + (i >> 4);
            int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            if (chunk.getBlockState(new BlockPos(x, surface, z)).is(Blocks.LAVA)) {
                lava++;
                // Where lava tops a column, the base height is the first free Y one above it, so
                // the surface query counts lava as ground.
                assertEquals(surface + 1, volcanic.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, craters, noise));
            }
        }
        // Keeps the test from passing with no lava column checked.
        assertTrue(lava > 0);
    }

    /** A fresh server of the same seed where the host placed one start of a single piece. */
    private static ServerLevel withStart(BoundingBox piece) {
        // The start holds an anonymous Structure with an empty body and a single StructurePiece
        // spanning the given box.
        ServerLevel placed = AtlasWorlds.server().overworld();
        placed.structureManager().addStart(new StructureStart(new Structure() {
        }, List.of(new StructurePiece(piece))));
        return placed;
    }

    @Test
    void aStartAcrossTheGroundLowersItInsideThePieceOnly() {
        // Chunk (-4, -1): dry land by the river, with bank plants.
        LevelChunk plain = AtlasWorlds.load(level, -4, -1);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Chunk (-4, -1) spans x -64..-49 and z -16..-1. The box covers x -60..-53 and z -12..-5,
        // from eight blocks under to eight over the ground of column (-56, -8).
        int ground = plain.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, -56, -8);
        BoundingBox box = new BoundingBox(-60, ground - 8, -12, -53, ground + 8, -5);
        LevelChunk shaped = AtlasWorlds.load(withStart(box), -4, -1);
        boolean plants = false;
        for (int i = 0; i < 256; i++) {
            int x = -64 + (i & 15);
            int z = -16 + (i >> 4);
            int before = plain.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            int after = shaped.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            // Becomes true if any plain column has something standing above its ground.
            plants |= plain.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) > before;
            // In the shaped chunk both heightmaps agree in every column.
            assertEquals(after, shaped.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z));
            // The box's Y range contains ground, so this picks the columns the box covers
            // horizontally.
            if (box.isInside(x, ground, z)) {
                assertTrue(after < before, "ground " + before + " to " + after);
                // The top block keeps its state but sits lower, with air directly above it.
                assertSame(plain.getBlockState(at.set(x, before, z)), shaped.getBlockState(at.set(x, after, z)));
                assertTrue(shaped.getBlockState(at.set(x, after + 1, z)).isAir());
            } else {
                assertEquals(before, after);
                for (int y = level.getMinY(); y <= before; y++) {
                    // Outside the box every block from the bottom up to the ground must be the
                    // same state instance.
                    assertSame(plain.getBlockState(at.set(x, y, z)), shaped.getBlockState(at), at::toString);
                }
            }
        }
        assertTrue(plants);
    }

    @Test
    void aDeepPieceWidensTheCavesAroundIt() {
        // Chunk (0, 1) has tunnels between y -32 and -9; the piece is a slab among them, far under
        // the lowest ground (67), and its start spans the chunk and more.
        BoundingBox box = new BoundingBox(-16, -22, 0, 31, -20, 47);
        LevelChunk plain = AtlasWorlds.load(level, 0, 1);
        LevelChunk widened = AtlasWorlds.load(withStart(box), 0, 1);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int before = 0;
        int after = 0;
        for (int i = 0; i < 256; i++) {
            for (int y = box.minY() - 10; y <= box.maxY() + 10; y++) {
                // Chunk x 0 makes local x the world x; world z is 16 plus the row.
                at.set(i & 15, y, 16 + (i >> 4));
                if (!box.isInside(at.getX(), y, at.getZ())) {
                    before += plain.getBlockState(at).isAir() ? 1 : 0;
                    after += widened.getBlockState(at).isAir() ? 1 : 0;
                }
            }
        }
        // The widened chunk must have more air around the slab than the plain one.
        assertTrue(after > before, before + " open blocks became " + after);
    }

    @Test
    void riverChunksCarryCurrentsAndBookedSnowIsLaidAfterDecoration() {
        assertTrue(AtlasWorlds.load(level, -4, -3).hasData(RiverCurrents.TYPE.get()));

        // The fill alone books the snow of a range edge on the chunk without laying it.
        LevelChunk filled = new LevelChunk(level, new ChunkPos(-18, 12));
        generator.fill(filled, Beardifier.EMPTY);
        // One byte per column, indexed like i, with the booked layer count; zero means no snow.
        byte[] booked = filled.getExistingDataOrNull(RangeSnow.TYPE.get());
        LevelChunk snowy = AtlasWorlds.load(level, -18, 12);
        // The fully loaded chunk carries neither attachment.
        assertFalse(snowy.hasData(RiverCurrents.TYPE.get()));
        assertFalse(snowy.hasData(RangeSnow.TYPE.get()));
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int laid = 0;
        for (int i = 0; i < 256; i++) {
            if (booked[i] > 0) {
                // Chunk (-18, 12) starts at x = -288 and z = 192.
                assertFalse(top(filled, at, (i & 15) - 288, (i >> 4) + 192).is(Blocks.SNOW));
                BlockState snow = top(snowy, at, (i & 15) - 288, (i >> 4) + 192);
                assertTrue(snow.is(Blocks.SNOW));
                // The laid layer count must equal the booked byte.
                assertEquals(booked[i], snow.getValue(SnowLayerBlock.LAYERS));
                laid++;
            }
        }
        assertTrue(laid > 0);
    }

    @Test
    void biomesArePlainsUntilBoundThenTheChoosersRoles() {
        AtlasBiomeSource unbound = (AtlasBiomeSource) AtlasWorlds.decode().getBiomeSource();
        Climate.Sampler sampler = new Climate.Sampler();
        // A decoded generator not yet bound by a server gives plains at any position.
        assertSame(unbound.biome(BiomeRole.PLAINS), unbound.getNoiseBiome(-16, 16, -10, sampler));

        // The server's chunk cache bound the shared generator, and with it its source.
        AtlasBiomeSource bound = (AtlasBiomeSource) generator.getBiomeSource();
        AtlasWorld world = generator.world();
        BiomeChooser chooser = new BiomeChooser(world);
        ColumnBiome column = new ColumnBiome();
        Set<BiomeRole> seen = EnumSet.noneOf(BiomeRole.class);
        // An 11 by 11 grid of quart cells from -80 to 80. quartY steps -10, 15, 40, which become
        // block heights -40, 60, 160 through the shift by two.
        for (int quartX = -80; quartX <= 80; quartX += 16) {
            for (int quartZ = -80; quartZ <= 80; quartZ += 16) {
                chooser.sampleCell(quartX, quartZ, column);
                for (int quartY = -10; quartY <= 40; quartY += 25) {
                    BiomeRole role = BiomeChooser.atHeight(column, quartY << 2);
                    // The bound source must return the biome of the role that the chooser picks at
                    // that height.
                    assertSame(bound.biome(role), bound.getNoiseBiome(quartX, quartY, quartZ, sampler));
                    seen.add(role);
                }
            }
        }
        // More than two roles across the grid, so the check is not vacuous.
        assertTrue(seen.size() > 2, seen::toString);
        // The source lists exactly as many biomes as there are roles.
        assertEquals(BiomeRole.values().length, bound.possibleBiomes().size());
    }

    @Test
    void currentsReachTheServerQueryAndSyncToTheClient() {
        LevelChunk river = AtlasWorlds.load(level, -4, -3);
        ChunkCurrents currents = river.getExistingDataOrNull(RiverCurrents.TYPE.get());
        BlockPos flowing = null;
        for (int i = 0; i < 256 && flowing == null; i++) {
            // The loops stop at the first flowing block. Local coordinates are turned into world
            // ones using chunk (-4, -3), whose first block is at x = -64, z = -48.
            for (int y = currents.lowestY(); y <= currents.highestY() && flowing == null; y++) {
                if (currents.flowsAt(i & 15, y, i >> 4)) {
                    flowing = new BlockPos((i & 15) - 64, y, (i >> 4) - 48);
                }
            }
        }
        Vec3 flow = RiverCurrents.at(level, flowing);
        assertNotNull(flow);
        assertTrue(flow.x != 0.0 || flow.z != 0.0);
        // The same column at the top of the world has no current.
        assertNull(RiverCurrents.at(level, flowing.atY(level.getMaxY())));

        // The client reads the synced bytes and files them by chunk (the arrival listener belongs to
        // the client part, GenesisAtlasClientTest).
        AttachmentSyncHandler<ChunkCurrents> sync = RiverCurrents.TYPE.get().syncHandler();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        sync.write(buffer, currents, true);
        LevelChunk received = new LevelChunk(level, river.getPos());
        // Before the bytes are read, the fresh chunk reports no current.
        assertNull(RiverCurrents.at(received, flowing));
        // Reading must rebuild currents equal to those written.
        assertEquals(currents, sync.read(received, buffer, null));
        // A getter that is not a level (here the client's chunk) reads the filed currents.
        assertSame(flow, RiverCurrents.at(received, flowing));
        // Forgetting by chunk coordinates drops what was filed, so the same query goes back to
        // null.
        RiverCurrents.forget(-4, -3);
        assertNull(RiverCurrents.at(received, flowing));
    }
}
