/*
 * Boots the client entry point through TestClient and checks three of its effects. It registers a
 * config page with the shared config registry, and that page's screen returns to its parent. It
 * records client chunk loads in the cloud terrain table and drops them on chunk drops, level
 * unloads and logouts. It queues section redraws for river currents that arrive for a chunk, but
 * only once light is enabled for that chunk. The boot and the CloudTerrain instance are shared, so
 * the cloud test clears the table and joins a fresh level first.
 */
package com.brarora.atlas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.AtlasConfig;
import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.TestLoader;
import com.brarora.atlas.world.RiverCurrents;
import com.brarora.atlas.worldgen.river.ChunkCurrents;
import com.brarora.core.client.config.GenesisConfigCategory;
import com.brarora.core.client.config.GenesisConfigRegistry;
import com.brarora.core.client.config.GenesisConfigScreen;
import com.brarora.core.client.config.GenesisConfigUnit;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** What the client entry point registers and listens to. */
class GenesisAtlasClientTest {

    /**
     * The config path of the pregeneration radius, used as the key for category and unit lookups
     * and as the label the config screen prints.
     */
    private static final String RADIUS = "world_loading.pregeneration_radius";

    @Test
    void configPageShowsTheRadiusInChunksAndReturnsToItsParent() {
        ModContainer mod = TestClient.boot();

        GenesisConfigRegistry.Entry entry = GenesisConfigRegistry.get(GenesisAtlas.MOD_ID);
        assertEquals(-8400502, entry.accent());
        GenesisConfigRegistry.Spec spec = entry.specs().getFirst();
        assertEquals(ModConfig.Type.COMMON, spec.type());
        assertSame(AtlasConfig.SPEC, spec.spec());
        // category maps a config path to its section, and this shows the radius is listed under
        // Performance.
        assertEquals(GenesisConfigCategory.PERFORMANCE, spec.category().apply(RADIUS));
        assertEquals(Map.of(RADIUS, GenesisConfigUnit.CHUNKS), entry.units());

        Minecraft client = Minecraft.getInstance();
        Screen mods = new Screen(Component.literal("Mods")) {
        };
        client.setScreen(mods);
        // The factory is given the mods screen as parent, and that parent is the screen Done must
        // return to.
        client.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, mods));
        assertInstanceOf(GenesisConfigScreen.class, client.screen);
        // The expected line joins the path, the radius from the test config and the chunks unit,
        // indented under its category heading.
        assertTrue(client.extractFrame(0, 0).lines().containsAll(List.of("Performance",
                "  " + RADIUS + ": " + TestLoader.RADIUS + " chunks (0 to 64)")));
        TestClient.click("Done");
        assertSame(mods, client.screen);
    }

    /** A client chunk whose every column reaches up to {@code top}. */
    private static LevelChunk chunk(Level level, int chunkX, int chunkZ, int top) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Stone at height top in all 256 columns makes top the highest block of every
                // column.
                chunk.setBlockState(new BlockPos(chunkX * 16 + x, top, chunkZ * 16 + z), Blocks.STONE.defaultBlockState(), 0);
            }
        }
        return chunk;
    }

    @Test
    void clientChunksShapeTheCloudsUntilTheyUnload() {
        TestClient.boot();
        CloudTerrain clouds = CloudTerrain.get();
        clouds.clear();
        ClientLevel level = TestClient.joinLevel();
        // Chunk (3, -2) spans x 48..63, z -32..-17; cloud bottom 192.
        level.getChunkSource().replaceWithPacketData(chunk(level, 3, -2, 199));
        level.getChunkSource().replaceWithPacketData(chunk(level, 10, 10, 120));
        // Cell (50, -30) scans x 38..62 and z -30..-18, inside chunk (3, -2), whose tops at 199
        // rise above the bottom 192. Chunk (10, 10) tops out at 120, so the cell at 162 stays
        // open.
        assertTrue(clouds.buried(50, -30, 192f));
        assertFalse(clouds.buried(162, 162, 192f));

        // A server-side chunk load is not the client's terrain.
        Level server = new Level(Level.OVERWORLD, false, -64, 384, 63) {
            @Override
            public ChunkSource getChunkSource() {
                // Any request for this level's chunk source throws, so the post passes only if
                // nothing reaches for it.
                throw new UnsupportedOperationException();
            }
        };
        // Tops at 300 would bury a cloud at 192 here, so the false below shows a load on a
        // non-client level is not recorded.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk(server, 20, 20, 300), server));
        assertFalse(clouds.buried(322, 322, 192f));

        // Dropping the chunk from the client chunk source removes its record from the table.
        level.getChunkSource().drop(new ChunkPos(3, -2));
        assertFalse(clouds.buried(50, -30, 192f));

        // The chunk is loaded again before each of the next two events, so each event is shown to
        // clear the table on its own.
        level.getChunkSource().replaceWithPacketData(chunk(level, 3, -2, 199));
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        assertFalse(clouds.buried(50, -30, 192f));

        level.getChunkSource().replaceWithPacketData(chunk(level, 3, -2, 199));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertFalse(clouds.buried(50, -30, 192f));
    }

    /** The server sends a chunk's currents; the client's copy of the chunk reads them. */
    private static void arrive(LevelChunk chunk, ChunkCurrents.Builder currents) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        // The sync handler writes the built currents and reads them back against the client chunk.
        // The result is stored as the chunk's data, so the attachment's client handling runs as it
        // would on arrival.
        RiverCurrents.TYPE.get().syncHandler().write(buffer, currents.build(), true);
        chunk.setData(RiverCurrents.TYPE.get(), RiverCurrents.TYPE.get().syncHandler().read(chunk, buffer, null));
    }

    @Test
    void arrivingCurrentsRedrawTheirSectionsOnceTheColumnIsLit() {
        TestClient.boot();
        Minecraft client = Minecraft.getInstance();
        // Tasks left by earlier tests run first, so the count checked at the end belongs to this
        // test alone.
        client.runQueuedTasks();
        ClientLevel level = TestClient.joinLevel();
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(2, 7));
        ChunkCurrents.Builder river = new ChunkCurrents.Builder();
        river.set(4, 9, 1f, 0f, 0.3f, 40, 30);   // blocks 11..40: sections 0..2
        river.set(5, 9, 1f, 0f, 0.3f, -50, 30);  // blocks -79..-50: section -5, below the level's -4

        arrive(chunk, river);
        client.runQueuedTasks();
        // While the chunk's light is not enabled, an arrival queues no redraw.
        assertEquals(List.of(), level.dirtySections());

        level.getLightEngine().setLightEnabled(new ChunkPos(2, 7), true);
        arrive(chunk, river);
        // A chunk without currents asks for nothing.
        arrive(chunk, new ChunkCurrents.Builder());
        // Exactly one task is queued after lighting; the arrival without currents adds none.
        assertEquals(1, client.runQueuedTasks());
        // The sections 0..2 of the first column and -5 of the second, clamped to the level's
        // lowest section -4, join into one range -4..2 in chunk (2, 7).
        assertEquals(List.of(new ClientLevel.SectionRange(2, -4, 7, 2, 2, 7)), level.dirtySections());
    }
}
