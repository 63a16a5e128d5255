/*
 * Starts servers through AtlasWorlds with a recording load listener and checks the pregeneration
 * of the square of chunks around spawn. In the singleplayer test the start waits for the whole
 * square and reports to the listener. In the dedicated test chunks load one per tick and progress
 * is logged to System.err. Both runs record the square in the overworld's saved data, then keep it
 * loaded for HOLD_TICKS ticks before releasing it. A restart over the same folder skips the work,
 * radius 0 loads nothing, and other mods reading the surface height during chunk loads see the
 * generator's value.
 */
package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.AtlasConfig;
import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.TestLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.junit.jupiter.api.Test;

/** The square around the spawn loaded as the server starts (radius 2 from the test config). */
class AtlasPregeneratorTest {

    private static final ChunkPos CENTER = new ChunkPos(0, 0);
    /**
     * With RADIUS 2 this is 5 × 5 = 25 chunks.
     */
    private static final int SQUARE = (2 * TestLoader.RADIUS + 1) * (2 * TestLoader.RADIUS + 1);

    /** What the level-load listener was told, in order. */
    private static final class Calls implements LevelLoadListener {
        /**
         * Each callback appends a string, so tests compare the exact order of calls.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void start(Stage stage, int total) {
            calls.add("start " + total);
        }

        @Override
        public void update(Stage stage, int done, int total) {
            calls.add(done + " of " + total);
        }

        @Override
        public void finish(Stage stage) {
            calls.add("finish");
        }

        @Override
        public void updateFocus(ResourceKey<Level> dimension, ChunkPos center) {
            calls.add("focus " + center.x() + " " + center.z());
        }
    }

    private static boolean recorded(MinecraftServer server) {
        // computeIfAbsent yields an empty Record when nothing is saved, so an unsaved world reads
        // as not covered.
        return server.overworld().getDataStorage().computeIfAbsent(AtlasPregenerator.Record.TYPE).covers(CENTER, TestLoader.RADIUS);
    }

    /** The square stays held for HOLD_TICKS ticks. */
    private static void holdsTheSquareThenReleasesIt(MinecraftServer server) {
        ServerChunkCache chunks = server.overworld().getChunkSource();
        // After HOLD_TICKS - 1 ticks the centre chunk is still loaded; one more tick must release
        // it.
        for (int tick = 1; tick < AtlasPregenerator.HOLD_TICKS; tick++) {
            server.tickServer();
        }
        assertNotNull(chunks.getChunkNow(0, 0));
        server.tickServer();
        assertNull(chunks.getChunkNow(0, 0));
    }

    @Test
    void singleplayerWaitsForTheSquareRecordsItAndSkipsItNextTime() {
        // The folder is kept so the restart reads the same save and its record.
        Path folder = AtlasWorlds.folder();
        Calls listener = new Calls();
        // The boolean is false here and true in the dedicated test, as the test names pair them.
        MinecraftServer server = AtlasWorlds.server(folder, AtlasWorlds.generator(), false, listener);
        ServerChunkCache chunks = server.overworld().getChunkSource();
        server.start();
        // The first two calls are the start with the square's size and the focus on chunk (0, 0);
        // the last two are full completion and finish.
        assertEquals(List.of("start " + SQUARE, "focus 0 0"), listener.calls.subList(0, 2));
        assertEquals(List.of(SQUARE + " of " + SQUARE, "finish"), listener.calls.subList(listener.calls.size() - 2, listener.calls.size()));
        // A corner of the square is loaded, not just the centre.
        assertNotNull(chunks.getChunkNow(-TestLoader.RADIUS, TestLoader.RADIUS));
        assertTrue(recorded(server));
        holdsTheSquareThenReleasesIt(server);
        server.stop();

        Calls again = new Calls();
        MinecraftServer restarted = AtlasWorlds.server(folder, AtlasWorlds.generator(), false, again);
        restarted.start();
        // With the record saved, the restart never calls the listener and leaves no chunk task
        // pending.
        assertEquals(List.of(), again.calls);
        assertFalse(restarted.overworld().getChunkSource().pollTask());
        restarted.stop();
    }

    @Test
    void anotherModSeesTheGeneratorsTerrainWhileTheSquareLoads() {
        List<Integer> seen = new ArrayList<>();
        // Each load event asks the public entry point for the surface height at (0, 0).
        Consumer<ChunkEvent.Load> anotherMod = event -> seen.add(GenesisAtlas.get().getSurfaceHeight(0, 0));
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, anotherMod);
        try {
            MinecraftServer server = AtlasWorlds.server();
            server.start();
            server.stop();
        } finally {
            // Unregistering in finally keeps the listener from outliving this test.
            NeoForge.EVENT_BUS.unregister(anotherMod);
        }
        int surface = AtlasWorlds.generator().world().getSurfaceHeight(0, 0);
        assertNotEquals(64, surface);
        // One load event per chunk of the square, and each one saw the generator's own surface
        // height.
        assertEquals(SQUARE, seen.size());
        seen.forEach(height -> assertEquals(surface, height));
    }

    @Test
    void dedicatedLoadsFromTheTicksLogsTenthsThenRecordsHoldsAndReleases() {
        MinecraftServer server = AtlasWorlds.server(AtlasWorlds.folder(), AtlasWorlds.generator(), true, new Calls());
        ServerChunkCache chunks = server.overworld().getChunkSource();
        server.start();
        // Right after start nothing is loaded on this path; loading happens during ticks.
        assertNull(chunks.getChunkNow(0, 0));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Log output is captured into a buffer and restored in finally.
        System.setErr(new PrintStream(log, true));
        try {
            // One chunk per tick: progress is read every 20 ticks.
            for (int tick = 0; tick < 2 * 20; tick++) {
                // Checked before each tick, so the record must not appear before the loop ends.
                assertFalse(recorded(server));
                server.tickServer();
            }
        } finally {
            System.setErr(err);
        }
        // 25 * 80 / 100 = 20, in integer arithmetic.
        int eighty = SQUARE * 80 / 100;
        assertTrue(log.toString().contains("pregeneration 80% (" + eighty + " of " + SQUARE + " chunks)"), log::toString);
        assertTrue(log.toString().contains("pregeneration 100% (" + SQUARE + " of " + SQUARE + " chunks)"), log::toString);
        assertTrue(recorded(server));
        holdsTheSquareThenReleasesIt(server);
        server.stop();
    }

    @Test
    void radiusZeroLoadsNothing() throws IOException {
        Path config = Files.createTempFile("atlas", ".toml");
        // A temporary config with radius 0, loaded into the spec for this test only.
        Files.writeString(config, "[world_loading]\npregeneration_radius = 0\n");
        AtlasConfig.SPEC.load(config);
        try {
            Calls listener = new Calls();
            MinecraftServer server = AtlasWorlds.server(AtlasWorlds.folder(), AtlasWorlds.generator(), false, listener);
            server.start();
            assertEquals(List.of(), listener.calls);
            assertFalse(server.overworld().getChunkSource().pollTask());
            server.stop();
        } finally {
            // Restores the test radius so later tests see the usual square.
            Files.writeString(config, "[world_loading]\npregeneration_radius = " + TestLoader.RADIUS + "\n");
            AtlasConfig.SPEC.load(config);
        }
    }
}
