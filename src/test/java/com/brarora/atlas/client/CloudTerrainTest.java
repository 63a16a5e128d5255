package com.brarora.atlas.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The terrain table clouds part around, fed by client chunk loads. */
class CloudTerrainTest {

    /** A chunk at height 70 with one column at 150 in its x 8..15, z 0..7 quarter. */
    private static int[] tops() {
        int[] tops = new int[256];
        Arrays.fill(tops, 70);
        tops[3 * 16 + 12] = 150;
        return tops;
    }

    @Test
    void loadedPeaksBuryLowCloudsUntilUnloadedOrCleared() {
        CloudTerrain clouds = new CloudTerrain();
        // Chunk (-1, -1) spans x and z -16..-1; the peak's quarter is x -8..-1, z -16..-9.
        clouds.chunkLoaded(-1, -1, tops());
        clouds.chunkLoaded(3, 3, tops());
        // A cell scans x0 - 12 .. x0 + 12 and z0 .. z0 + 12.
        assertTrue(clouds.buried(-14, -20, 120f));
        assertFalse(clouds.buried(-14, -20, 151f), "clouds above the peak are kept");
        // x0 -22 scans x -34..-11, which leaves out the peak's quarter but not its low neighbour.
        assertFalse(clouds.buried(-22, -20, 120f), "the neighbouring quarter is low");
        assertTrue(clouds.buried(-22, -20, 60f), "yet it rises above 60");
        assertFalse(clouds.buried(-14, -8, 120f), "the quarters at z -8..-1 are low");
        assertFalse(clouds.buried(1000, 1000, 0f), "a chunk with no record never hides clouds");

        clouds.chunkUnloaded(-1, -1);
        assertFalse(clouds.buried(-14, -20, 120f));
        assertTrue(clouds.buried(60, 48, 120f), "another chunk stays recorded");
        clouds.clear();
        assertFalse(clouds.buried(60, 48, 120f));
    }

    @Test
    void onlyTerrainAboveTheCloudsAsksForThrottledRebuilds() {
        CloudTerrain clouds = new CloudTerrain();
        long second = 1_000_000_000L;
        clouds.chunkLoaded(0, 0, tops());
        assertFalse(clouds.needsRebuild(120f, second), "nothing was flagged before the bottom was known");
        clouds.chunkLoaded(1, 0, new int[256]);
        assertFalse(clouds.needsRebuild(120f, 2 * second), "low terrain asks for nothing");

        clouds.chunkLoaded(2, 0, tops());
        assertTrue(clouds.needsRebuild(120f, 3 * second));
        clouds.chunkLoaded(3, 0, tops());
        assertFalse(clouds.needsRebuild(120f, 3 * second + 100_000_000L), "within the interval");
        assertTrue(clouds.needsRebuild(120f, 3 * second + 250_000_000L), "kept flagged until then");
        assertFalse(clouds.needsRebuild(120f, 5 * second), "reported once");
    }
}
