/*
 * Drives the preview map's tile cache the way the preview screen does: it asks for one terrain
 * tile and polls until a worker thread has drawn it. It then checks that the pixels are opaque and
 * varied and that the zone mask holds only the canyon enclave. Probes at four pixels must match a
 * direct column sample of the same world at the block each pixel stands for.
 */
package com.brarora.atlas.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.TestWorld;
import com.brarora.atlas.worldgen.river.CarvedColumn;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The preview map's tile cache, driven the way the preview screen drives it. */
class MapTilesTest {

    @Test
    void aWantedTileIsDrawnWithPixelsAndProbesOfTheWorld() throws InterruptedException {
        AtlasWorld world = TestWorld.WORLD;
        // Blocks 512..767, -1024..-769, where a canyon enclave lies.
        MapTiles.Key key = new MapTiles.Key(4, 2, -4, AtlasMapRenderer.Mode.TERRAIN, true);
        // try-with-resources closes the cache when the block ends, even when an assertion fails.
        try (MapTiles tiles = new MapTiles(world, 1, 4)) {
            tiles.want(List.of(key));
            MapTiles.Tile tile = tiles.tile(key);
            assertNotNull(tile);
            // The tile is drawn off the test thread, so its stage is polled every 20 ms for up to
            // a minute; a timeout then shows up as the wrong stage below.
            long deadline = System.nanoTime() + 60_000_000_000L;
            while (tile.stage() < MapTiles.DRAWN && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(MapTiles.DRAWN, tile.stage());
            // No work left pending means the one wanted tile was all that was queued.
            assertEquals(0, tiles.pending());

            int[] pixels = new int[MapTiles.SIZE * MapTiles.SIZE];
            // copyPixels returns the stage the copy was taken at, so DRAWN shows the pixels come
            // from a finished tile.
            assertEquals(MapTiles.DRAWN, tile.copyPixels(pixels));
            for (int argb : pixels) {
                // The unsigned shift keeps only the alpha byte, which must be 0xFF for every
                // pixel.
                assertEquals(0xFF, argb >>> 24);
            }
            assertTrue(Arrays.stream(pixels).distinct().count() > 8, "a flat image");
            // zonesPresent sets bit id for each zone found, so this mask holds the canyon enclave
            // alone.
            assertEquals(1 << AtlasZoneTag.CANYON_ENCLAVE.id(), tile.zonesPresent());
            assertEquals(AtlasZoneTag.CANYON_ENCLAVE, tile.probe(48, 10).zone());

            // Body pixel (x, z) samples the block origin + (x, z) * blocksPerPixel.
            CarvedColumn column = new CarvedColumn();
            float sea = world.terrain().profile().seaLevel();
            // (48, 10) is the enclave's centre.
            for (int[] local : new int[][] {{0, 63}, {21, 42}, {48, 10}, {63, 0}}) {
                MapTiles.Probe probe = tile.probe(local[0], local[1]);
                assertNotNull(probe);
                assertEquals(MapTiles.DRAWN, probe.stage());
                // For example, pixel (21, 42) samples block originX + 84, originZ + 168.
                int x = (int) key.originX() + local[0] * 4;
                int z = (int) key.originZ() + local[1] * 4;
                world.sampleColumn(x, z, column);
                assertEquals(column.surface, probe.ground());
                assertEquals(world.getZoneTag(x, z), probe.zone());
                // The expected class follows a fixed order: lava first, then water whose surface
                // lies no lower than one block under sea level counts as river, then ground at or
                // below sea level is sea, and anything else is land.
                byte what = column.hasLava() ? AtlasMapRenderer.Detail.LAVA
                        : column.hasWater() && column.surface >= sea - 1f ? AtlasMapRenderer.Detail.RIVER
                        : column.surface <= sea ? AtlasMapRenderer.Detail.SEA : AtlasMapRenderer.Detail.LAND;
                assertEquals(what, probe.water());
            }
        }
    }
}
