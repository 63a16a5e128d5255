/*
 * Starts a dedicated server over the shared Atlas generator and checks that the GenesisAtlas entry
 * point hands out the generator's own world. It also checks that each query it exposes answers
 * exactly as that world does. After the stop, the same atlas reference must drop the world and
 * answer with fixed fallbacks, so those answers come from its own state rather than a fresh
 * lookup.
 */
package com.brarora.atlas.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.GenesisAtlas;
import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.ChunkZones;
import com.brarora.atlas.worldgen.AtlasWorld;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.LevelLoadListener;

import org.junit.jupiter.api.Test;

/** What another mod gets from GenesisAtlas.get() while a server runs and after it stops. */
class AtlasTerrainQueriesTest {

    @Test
    void queriesAnswerFromTheGeneratorsWorldWhileTheServerRuns() {
        // Dedicated, so the start only places the pregeneration ticket.
        MinecraftServer server = AtlasWorlds.server(AtlasWorlds.folder(), AtlasWorlds.generator(), true, new LevelLoadListener() {
        });
        server.start();
        GenesisAtlas atlas = GenesisAtlas.get();
        AtlasWorld world = AtlasWorlds.generator().world();
        // assertSame demands the very object the generator built, not a second world of the same
        // seed.
        assertSame(world, atlas.world());
        // A river column west of the spawn, and a cave depth under it.
        int x = -56;
        // Column (-56, -40) lies in chunk (-4, -3), since -56 >> 4 = -4 and -40 >> 4 = -3; that is
        // why the chunk query below uses those numbers.
        int z = -40;
        assertEquals(world.getSurfaceHeight(x, z), atlas.getSurfaceHeight(x, z));
        assertEquals(world.getZoneTag(x, z), atlas.getZoneTag(x, z));
        assertEquals(world.isAquatic(x, z), atlas.isAquatic(x, z));
        assertEquals(world.getRiverWaterLevel(x, z), atlas.getRiverWaterLevel(x, z));
        assertEquals(world.getMeanTemperature(x, z), atlas.getMeanTemperature(x, z));
        assertEquals(world.getHumidity(x, z), atlas.getHumidity(x, z));
        assertEquals(world.getSiteAt(x, z), atlas.getSiteAt(x, z));
        assertEquals(world.getChunkZones(-4, -3).dominant(), atlas.getChunkZones(-4, -3).dominant());
        assertEquals(world.getSitesWithin(-512, -512, 512, 512), atlas.getSitesWithin(-512, -512, 512, 512));
        assertEquals(world.findNearestSite(x, z, AtlasZoneTag.RURAL_OUTPOST, 1024), atlas.findNearestSite(x, z, AtlasZoneTag.RURAL_OUTPOST, 1024));
        assertEquals(world.getUndergroundSpaceAt(x, 0, z), atlas.getUndergroundSpaceAt(x, 0, z));
        assertEquals(world.getUndergroundSpacesWithin(-256, -256, 256, 256), atlas.getUndergroundSpacesWithin(-256, -256, 256, 256));
        assertEquals(world.findNearestUndergroundSpace(x, z, AtlasZoneTag.UNDERGROUND_BUNKER, 1024),
                atlas.findNearestUndergroundSpace(x, z, AtlasZoneTag.UNDERGROUND_BUNKER, 1024));
        // The river level here must be a real number, so the NaN expected after the stop can only
        // come from the fallback.
        assertFalse(Float.isNaN(atlas.getRiverWaterLevel(x, z)));

        server.stop();
        // Stopping the server clears the world held by the entry point, while the atlas object
        // itself stays usable.
        assertNull(atlas.world());
        // The fallbacks are: surface 64, wilderness, not aquatic, NaN for the float readings, and
        // null or empty for the site and space lookups.
        assertEquals(64, atlas.getSurfaceHeight(x, z));
        assertEquals(AtlasZoneTag.WILDERNESS, atlas.getZoneTag(x, z));
        assertFalse(atlas.isAquatic(x, z));
        assertTrue(Float.isNaN(atlas.getRiverWaterLevel(x, z)));
        assertTrue(Float.isNaN(atlas.getMeanTemperature(x, z)));
        assertTrue(Float.isNaN(atlas.getHumidity(x, z)));
        assertNull(atlas.getSiteAt(x, z));
        ChunkZones zones = atlas.getChunkZones(-4, -3);
        // 256 is 16 × 16, so every column of the chunk falls back to wilderness.
        assertEquals(256, zones.columns(AtlasZoneTag.WILDERNESS));
        assertEquals(List.of(), zones.sites());
        assertEquals(List.of(), atlas.getSitesWithin(-512, -512, 512, 512));
        assertEquals(Optional.empty(), atlas.findNearestSite(x, z, AtlasZoneTag.RURAL_OUTPOST, 1024));
        assertNull(atlas.getUndergroundSpaceAt(x, 0, z));
        assertEquals(List.of(), atlas.getUndergroundSpacesWithin(-256, -256, 256, 256));
        assertEquals(Optional.empty(), atlas.findNearestUndergroundSpace(x, z, AtlasZoneTag.UNDERGROUND_BUNKER, 1024));
    }
}
