/*
 * Tests CoreClimate's static climate rules directly. It then loads CoreClimate again through a
 * class loader that hides the com.brarora.core classes. Through reflection it checks that this
 * copy reports itself unlinked and answers from its local rules.
 */
package com.brarora.atlas.worldgen.climate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The climate rules of CoreClimate's local copies, and the branch taken without the companion library. */
class CoreClimateTest {

    @Test
    void altitudeCoolsAboveSeaAndWarmsCappedBelow() {
        assertEquals(0f, CoreClimate.publishedAltitudeDegrees(63, 63), 1e-5f);
        // 100 blocks above the sea cool by 4 degrees, which is 0.04 per block.
        assertEquals(-4f, CoreClimate.publishedAltitudeDegrees(163, 63), 1e-5f);
        // 50 blocks below the sea warm by 1 degree, which is 0.02 per block. At that rate 1063
        // blocks below would give 21.26, so the 6 expected next is the cap.
        assertEquals(1f, CoreClimate.publishedAltitudeDegrees(13, 63), 1e-5f);
        assertEquals(6f, CoreClimate.publishedAltitudeDegrees(-1000, 63), 1e-5f);
    }

    @Test
    void sensitivityFallsWithWarmthWithinItsBounds() {
        // 8 degrees gives 0.925, the sensitivity the swing test below multiplies by.
        assertEquals(0.925f, CoreClimate.publishedSeasonSensitivity(8f), 1e-5f);
        // The steep ramp: 17.25 degrees is vanilla 1.475.
        assertEquals(0.48625f, CoreClimate.publishedSeasonSensitivity(17.25f), 1e-5f);
        // Past the top of the scale (vanilla 2.0) the lower clamp of 0.2 is not reached.
        assertEquals(0.25f, CoreClimate.publishedSeasonSensitivity(40f), 1e-5f);
        // Cold places clamp at full sensitivity.
        assertEquals(1f, CoreClimate.publishedSeasonSensitivity(-50f), 1e-5f);
    }

    @Test
    void seasonsScaleTheSwingByTheColumnsSensitivity() {
        SeasonalSwing swing = SeasonalSwing.DEFAULT;
        // At 8 degrees the swing is scaled by 0.925: winter lies 18.655 × 0.925 ≈ 17.256 below and
        // summer 15.145 × 0.925 ≈ 14.009 above.
        assertEquals(8f - 18.655f * 0.925f, swing.winter(8f), 1e-4f);
        assertEquals(8f + 15.145f * 0.925f, swing.summer(8f), 1e-4f);
    }

    /** Loads the mod's classes afresh, and finds none of the companion library's. */
    private static final class WithoutCompanion extends ClassLoader {

        WithoutCompanion() {
            // A null parent leaves only the bootstrap loader above this one, so each application
            // class, CoreClimate included, is defined here again rather than taken from the test's
            // loader.
            super(null);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try (InputStream bytes = CoreClimateTest.class.getClassLoader()
                    .getResourceAsStream(name.replace('.', '/') + ".class")) {
                // A missing resource means no such class exists. The prefix check refuses the
                // companion library even when its class files are on the test class path.
                if (bytes == null || name.startsWith("com.brarora.core.")) {
                    throw new ClassNotFoundException(name);
                }
                byte[] code = bytes.readAllBytes();
                // Classes defined here are distinct from the test's own classes of the same names.
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    @Test
    void withoutTheCompanionLibraryTheLocalCopiesAnswer() throws ReflectiveOperationException {
        // loadClass asks the bootstrap parent first and then falls back to findClass above.
        Class<?> climate = new WithoutCompanion().loadClass(CoreClimate.class.getName());
        assertFalse((boolean) climate.getMethod("linked").invoke(null));
        Method altitude = climate.getMethod("altitudeDegrees", int.class, int.class);
        assertEquals(-4f, (float) altitude.invoke(null, 163, 63), 1e-5f);
        Object swing = climate.getMethod("seasons").invoke(null);
        // The returned swing is an instance of the freshly loaded SeasonalSwing, not the test's,
        // so it cannot be cast and winterDegrees is reached by reflection.
        assertEquals(SeasonalSwing.DEFAULT.winterDegrees(), (float) swing.getClass().getMethod("winterDegrees").invoke(swing));
    }
}
