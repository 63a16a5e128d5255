/*
 * Exercises the query methods of the shared seed-2 world and checks that they agree with each
 * other. Column queries are compared against a single-column sample and the chunk fill, and
 * settlement lookups against one another and the chunk zone map. Underground lookups are checked
 * against one another. Each test fails with a message if the chosen box or walk holds nothing to
 * test.
 */
package com.brarora.atlas.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.ChunkZones;
import com.brarora.atlas.api.SettlementSite;
import com.brarora.atlas.api.UndergroundSpace;
import com.brarora.atlas.worldgen.river.CarvedColumn;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The terrain provider queries another mod makes. */
class AtlasWorldQueriesTest {

    private static final AtlasWorld WORLD = TestWorld.WORLD;

    @Test
    void columnQueriesAnswerFromTheSampledColumnOnLandAndWater() {
        int sea = WORLD.terrain().profile().seaLevel();
        // x, z, surface and water level of a wet and a dry column, sampled one column at a time.
        float[] water = null;
        float[] land = null;
        CarvedColumn column = new CarvedColumn();
        // Walks up to 60 points from (200, -1000) in steps of 13 and 7, ending at (967, -587), and
        // stops once it holds one wet and one dry column. The first hit of each kind is kept.
        for (int i = 0; i < 60 && (water == null || land == null); i++) {
            int x = 200 + i * 13;
            int z = -1000 + i * 7;
            WORLD.sampleColumn(x, z, column);
            // The float array also carries the coordinates; these are small whole numbers, so the
            // int casts below give them back exactly.
            float[] found = {x, z, column.surface, column.waterLevel};
            if (water == null && column.hasWater()) {
                water = found;
            } else if (land == null && !column.hasWater() && column.surface > sea + 3) {
                land = found;
            }
        }
        assertNotNull(water, "no water found");
        assertNotNull(land, "no land found");
        for (float[] p : List.of(water, land)) {
            int x = (int) p[0];
            int z = (int) p[1];
            // The generator's chunk fill must describe the same column, and the queries read it.
            float[] heights = new float[256];
            float[] levels = new float[256];
            // An arithmetic shift gives the chunk index for negative coordinates too: -993 >> 4 is
            // -63.
            WORLD.fillChunk(x >> 4, z >> 4, heights, levels);
            // The column's index in the chunk arrays, with x varying fastest: (213, -993) is local
            // (5, 15), so index 5 + 16 × 15 = 245.
            int i = (x & 15) + 16 * (z & 15);
            assertEquals(p[2], heights[i], 0.01f);
            assertEquals(p[3], levels[i], 0.01f);
            // The integer surface height is the floor of the sampled surface, so 70.8 gives 70.
            assertEquals((int) Math.floor(p[2]), WORLD.getSurfaceHeight(x, z));
            assertEquals(p[3], WORLD.getRiverWaterLevel(x, z), 0.01f);
        }
        assertTrue(WORLD.isAquatic((int) water[0], (int) water[1]));
        assertFalse(WORLD.isAquatic((int) land[0], (int) land[1]));
        // With no river in reach of (0, -512), the floor under unbounded terrain is unbounded too.
        assertEquals(Float.POSITIVE_INFINITY, WORLD.carver().valleyFloor(0, -512));
    }

    @Test
    void settlementQueriesAgreeWithEachOther() {
        // The box covers x 200..720 and z -1000..-760.
        List<SettlementSite> sites = WORLD.getSitesWithin(200, -1000, 720, -760);
        assertFalse(sites.isEmpty(), "no sites in the box");
        for (SettlementSite site : sites) {
            // Flooring the float centre gives the block column holding it, so the lookups below
            // ask about a point the site should contain.
            int x = (int) Math.floor(site.centerX());
            int z = (int) Math.floor(site.centerZ());
            SettlementSite at = WORLD.getSiteAt(x, z);
            assertNotNull(at, "no site at the centre of " + site);
            assertTrue(at.contains(x, z));
            assertEquals(at.tag(), WORLD.getZoneTag(x, z));
            // A search radius of 0 must still find the site whose area holds the point.
            assertEquals(site, WORLD.findNearestSite(x, z, site.tag(), 0).orElseThrow());
            ChunkZones chunk = WORLD.getChunkZones(x >> 4, z >> 4);
            assertTrue(chunk.sites().contains(site));
            // & 15 keeps the low four bits, which gives local coordinates for negatives too: -993
            // gives 15.
            assertEquals(WORLD.getZoneTag(x, z), chunk.tagAt(x & 15, z & 15));
            // A chunk that holds a site must report itself as reserved.
            assertTrue(chunk.isReserved());
        }
        // The settlement search refuses wilderness and subway corridor tags with an argument error
        // rather than an empty result.
        assertThrows(IllegalArgumentException.class,
                () -> WORLD.findNearestSite(0, 0, AtlasZoneTag.WILDERNESS, 100));
        assertThrows(IllegalArgumentException.class,
                () -> WORLD.findNearestSite(0, 0, AtlasZoneTag.SUBWAY_CORRIDOR, 100));
        // With the coordinates in the order used above, a minimum x of 1 exceeds the maximum x of
        // 0, so the box is refused.
        assertThrows(IllegalArgumentException.class, () -> WORLD.getSitesWithin(1, 0, 0, 0));
    }

    @Test
    void undergroundQueriesAgreeWithEachOther() {
        // The box covers x 512..767 and z -256..-512.
        List<UndergroundSpace> spaces = WORLD.getUndergroundSpacesWithin(512, -512, 767, -256);
        assertFalse(spaces.isEmpty(), "no underground spaces in the box");
        for (UndergroundSpace space : spaces) {
            assertTrue(space.tag().isUnderground());
            int x = (int) Math.floor(space.centerX());
            int z = (int) Math.floor(space.centerZ());
            // Underground lookups need a y; the space's floor y is used as a height inside it.
            UndergroundSpace at = WORLD.getUndergroundSpaceAt(x, space.floorY(), z);
            assertNotNull(at, "no space at the centre of " + space);
            assertEquals(at.tag(), WORLD.getUndergroundTag(x, space.floorY(), z));
            assertEquals(space, WORLD.findNearestUndergroundSpace(x, z, space.tag(), 0).orElseThrow());
        }
        UndergroundSpace first = spaces.getFirst();
        // Two blocks above the ceiling plus the floor spread is taken as a height clear of the
        // first space, where the tag reads wilderness.
        assertEquals(AtlasZoneTag.WILDERNESS, WORLD.getUndergroundTag(
                (int) first.centerX(), first.ceilingY() + (int) first.floorSpread() + 2, (int) first.centerZ()));
        // Metropolis is not an underground tag, so the underground search refuses it.
        assertThrows(IllegalArgumentException.class,
                () -> WORLD.findNearestUndergroundSpace(0, 0, AtlasZoneTag.METROPOLIS, 100));
    }
}
