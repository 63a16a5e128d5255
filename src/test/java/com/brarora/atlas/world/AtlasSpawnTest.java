/*
 * Checks how the overworld spawn is chosen on servers built by AtlasWorlds. Each test builds the
 * NeoForge CreateSpawnPosition event and posts it by hand, then reads whether a listener cancelled
 * it. Over the shared Atlas generator the event must be cancelled, and the stored respawn point
 * must sit on a dry column well above the sea. Over the Flat generator of another type the event
 * must pass through untouched, and the respawn point must stay where it was.
 */
package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.worldgen.river.CarvedColumn;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** The spawn of a new Atlas world. */
class AtlasSpawnTest {

    /**
     * Builds the event from the server's overworld and its overworld level data, then posts it on
     * the global bus so the registered spawn listeners run before this returns. The caller reads
     * the outcome from the returned event and from the level data it points at.
     */
    private static LevelEvent.CreateSpawnPosition spawnEvent(MinecraftServer server) {
        LevelEvent.CreateSpawnPosition event =
                new LevelEvent.CreateSpawnPosition(server.overworld(), server.getWorldData().overworldData());
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    @Test
    void spawnGoesOnDryLandAboveTheSeaInsteadOfVanillasChoice() {
        MinecraftServer server = AtlasWorlds.server();
        // Cancelling tells the server not to pick its own spawn. The Atlas listener is expected to
        // have written its spot into the level data by the time this returns.
        assertTrue(spawnEvent(server).isCanceled());

        BlockPos spawn = server.getWorldData().overworldData().getRespawnData().pos();
        CarvedColumn column = new CarvedColumn();
        // Samples the column under the spawn from the generator's world, so the check compares
        // against the terrain model rather than against placed blocks.
        AtlasWorlds.generator().world().sampleColumn(spawn.getX(), spawn.getZ(), column);
        assertFalse(column.hasWater());
        // The spawn stands on the first whole block at or above the surface: a surface of 71.3
        // gives y 72.
        assertEquals((int) Math.ceil(column.surface), spawn.getY());
        int sea = AtlasWorlds.generator().getSeaLevel();
        // Both bounds are strict: with sea level 63, a surface of exactly 66.0 or 108.0 fails,
        // while 66.5 passes.
        assertTrue(column.surface > sea + 3 && column.surface < sea + 45, "surface " + column.surface);
    }

    @Test
    void anotherGeneratorLeavesTheSpawnToVanilla() {
        // The biome source comes from a decoded Atlas generator, so only the generator type
        // differs from the first test.
        MinecraftServer server = AtlasWorlds.server(new Flat(AtlasWorlds.decode().getBiomeSource()));
        ServerLevelData data = server.getWorldData().overworldData();
        // Read before the event is posted, so any write by a listener would show up as a changed
        // position.
        BlockPos before = data.getRespawnData().pos();
        assertFalse(spawnEvent(server).isCanceled());
        assertEquals(before, data.getRespawnData().pos());
    }

    /** A generator of another mod: empty chunks, sea level 63. */
    private static final class Flat extends ChunkGenerator {

        Flat(BiomeSource biomes) {
            super(biomes);
        }

        @Override
        protected MapCodec<? extends ChunkGenerator> codec() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState noise, StructureManager structures,
                                                            ChunkAccess chunk) {
            return CompletableFuture.completedFuture(chunk);
        }

        @Override
        public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState noise, ChunkAccess chunk) {
        }

        @Override
        public void applyCarvers(WorldGenRegion region, long seed, RandomState noise, BiomeManager biomes,
                                 StructureManager structures, ChunkAccess chunk) {
        }

        @Override
        public void spawnOriginalMobs(WorldGenRegion region) {
        }

        @Override
        public int getGenDepth() {
            // With a minimum y of -64, this depth spans y -64 up to 319.
            return 384;
        }

        @Override
        public int getSeaLevel() {
            return 63;
        }

        @Override
        public int getMinY() {
            return -64;
        }

        @Override
        public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState noise) {
            // Every column reports its height as the world floor, so there is no ground for a
            // spawn search to find.
            return height.getMinY();
        }

        @Override
        public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState noise) {
            // An empty state array starting at the floor: no column holds a solid block.
            return new NoiseColumn(height.getMinY(), new BlockState[0]);
        }

        @Override
        public void addDebugScreenInfo(List<String> info, RandomState noise, BlockPos pos) {
        }
    }
}
