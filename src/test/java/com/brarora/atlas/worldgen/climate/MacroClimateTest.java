/*
 * Samples mean temperature and humidity on a 4 × 4 grid of the shared world: x 0..900 and z
 * -1000..-100 in steps of 300. Each value must lie in a plausible range. The drop from the
 * sea-level latitude temperature must be a whole number of 0.04-degree steps. The lowest and
 * highest sampled ground and their drops are tracked through the loop, so the higher ground can be
 * shown to be colder.
 */
package com.brarora.atlas.worldgen.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.TestWorld;
import com.brarora.atlas.worldgen.terrain.TerrainColumn;

import org.junit.jupiter.api.Test;

/** Mean temperature and humidity as another mod reads them. */
class MacroClimateTest {

    private static final AtlasWorld WORLD = TestWorld.WORLD;

    @Test
    void meanTemperatureAndHumidityAreSaneAndHeightCools() {
        TerrainColumn column = new TerrainColumn();
        float lowest = Float.POSITIVE_INFINITY, highest = Float.NEGATIVE_INFINITY;
        float lowDrop = 0f, highDrop = 0f, driest = 1f, wettest = 0f;
        for (int x = 0; x <= 900; x += 300) {
            for (int z = -1000; z <= -100; z += 300) {
                float mean = WORLD.getMeanTemperature(x, z);
                float humidity = WORLD.getHumidity(x, z);
                assertTrue(mean > -45f && mean < 45f, "mean " + mean + " at " + x + "," + z);
                assertTrue(humidity >= 0f && humidity <= 1f, "humidity " + humidity + " at " + x + "," + z);
                driest = Math.min(driest, humidity);
                wettest = Math.max(wettest, humidity);
                // The latitude temperature cooled by 0.04 degrees per whole block of regional
                // elevation, which is never below sea level.
                float drop = WORLD.climate().belts().seaLevelDegrees(x, z) - mean;
                assertTrue(drop >= 0f, "warmer than at sea level at " + x + "," + z);
                // Rounding to the nearest 0.04 step must leave the drop unchanged: 2.0 is 50
                // steps, while 2.02 would fail.
                assertEquals(Math.round(drop / 0.04f) * 0.04f, drop, 1e-3f);
                // The terrain ground height here only picks out the lowest and highest sampled
                // points.
                float ground = WORLD.terrain().sampleColumn(x, z, column);
                if (ground < lowest) {
                    lowest = ground;
                    lowDrop = drop;
                }
                if (ground > highest) {
                    highest = ground;
                    highDrop = drop;
                }
            }
        }
        // Humidity must spread by more than 0.1 across the grid.
        assertTrue(wettest - driest > 0.1f, "humidity does not vary");
        assertTrue(highest - lowest > 10f, "too flat a sample: " + lowest + ".." + highest);
        // The highest ground must lose more warmth than the lowest, even though the drop follows
        // regional elevation rather than this exact ground height.
        assertTrue(highDrop > lowDrop, "the highest ground is not the colder");
    }
}
