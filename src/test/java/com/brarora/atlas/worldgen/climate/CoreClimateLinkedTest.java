package com.brarora.atlas.worldgen.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** With the companion library present, climate goes through it. */
class CoreClimateLinkedTest {

    @Test
    void seasonsComeFromTheCompanionCalendar() {
        assertTrue(CoreClimate.linked());
        // The companion calendar's offsets at vanilla 0.5 (+-0.4 times sensitivity 0.925) are
        // 14.867 - 8 degrees in summer and -2.153 - 8 in winter; divided by 0.925.
        SeasonalSwing swing = CoreClimate.seasons();
        assertEquals(-10.977F, swing.winterDegrees(), 0.01F);
        assertEquals(7.423F, swing.summerDegrees(), 0.01F);
    }
}
