/*
 * Decodes the gentle_ground placement modifier from JSON and runs it on a hand-built chunk whose
 * heights are known. It expects a low origin on ground that rises at most max_rise to pass, and
 * origins that stand above max_y or beside a steeper rise to yield nothing. A second test checks
 * that max_rise values of 65 and -1 fail while decoding.
 */
package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.TestLoader;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gentle-ground filter, decoded from data, judged on a chunk of known heights. */
class GentleGroundPlacementTest {

    /**
     * The JSON is built by concatenation, so the two ints go in as bare numbers.
     */
    private static DataResult<PlacementModifier> decode(int maxY, int maxRise) {
        return PlacementModifier.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"type\": \"genesis_atlas:gentle_ground\", \"max_y\": " + maxY + ", \"max_rise\": " + maxRise + "}"));
    }

    /** Stone from y 64 up to top in a column of the chunk. */
    private static void column(LevelChunk chunk, int x, int z, int top) {
        // Always starts at 64, so a top of 64 lays a single floor block and a top below 64 lays
        // none.
        for (int y = 64; y <= top; y++) {
            chunk.setBlockState(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 0);
        }
    }

    @Test
    void acceptsLowGentleGroundAndRefusesHighOrSteep(@TempDir Path worldFolder) {
        TestLoader.boot();
        ChunkGenerator generator = ChunkGenerator.CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, BuiltInRegistries.ACCESS),
                JsonParser.parseString("{\"type\": \"genesis_atlas:atlas\", \"biome_source\": {\"type\": \"genesis_atlas:atlas\"}}"))
                .getOrThrow();
        // The server over a freshly decoded Atlas generator only supplies the level; the chunk
        // below is filled by hand and never generated.
        ServerLevel level = new MinecraftServer(1L, worldFolder, generator, true, new LevelLoadListener() { }).overworld();
        // A floor at y 64 (origins stand at 65); east of (4, 8) the ground rises 2, east of (12, 8) it
        // rises 3; around (8, 2) a plateau stands at y 80.
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(0, 0));
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                column(chunk, x, z, 64);
            }
        }
        // Tops of 66 and 67 over the floor of 64 make rises of 2 and 3, one on each side of
        // max_rise 2.
        column(chunk, 6, 8, 66);
        column(chunk, 14, 8, 67);
        // The plateau centre and the columns two blocks off it in each direction share the top of
        // 80, so the origin at (8, 81, 2) is judged on its height against max_y 70 rather than on
        // a rise.
        for (int[] at : new int[][] {{8, 2}, {8, 0}, {8, 4}, {6, 2}, {10, 2}}) {
            column(chunk, at[0], at[1], 80);
        }
        // The placement context reads heights from the hand-built chunk through a region wrapped
        // around it.
        PlacementContext context = new PlacementContext(new WorldGenRegion(level, chunk));
        PlacementModifier filter = decode(70, 2).getOrThrow();

        BlockPos gentle = new BlockPos(4, 65, 8);
        // Each call gets a fresh random with the same seed, so the three cases do not depend on
        // their order. An accepted origin comes back unchanged as the only position.
        assertEquals(List.of(gentle), filter.getPositions(context, new LegacyRandomSource(0L), gentle).toList());
        // A rise of 3 exceeds max_rise 2, so the filter yields no positions.
        assertEquals(List.of(), filter.getPositions(context, new LegacyRandomSource(0L), new BlockPos(12, 65, 8)).toList());
        assertEquals(List.of(), filter.getPositions(context, new LegacyRandomSource(0L), new BlockPos(8, 81, 2)).toList());
    }

    @Test
    void maxRiseOutsideItsRangeIsADecodeError() {
        TestLoader.boot();
        // Bad values come back as a DataResult error rather than an exception, so the check reads
        // error() instead of expecting a throw.
        assertTrue(decode(70, 65).error().isPresent());
        assertTrue(decode(70, -1).error().isPresent());
    }
}
