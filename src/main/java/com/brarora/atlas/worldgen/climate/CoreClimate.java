package com.brarora.atlas.worldgen.climate;

import com.brarora.core.calendar.GenesisCalendar;
import com.brarora.core.climate.ClimateProvider;
import com.brarora.core.climate.GenesisClimate;
import com.brarora.core.climate.GenesisTemperature;
import com.brarora.core.season.Season;
import com.brarora.core.time.GenesisTime;

/**
 * Climate rules through Genesis-Core when it is present, and through local copies of its formulas
 * when it is not.
 */
public final class CoreClimate {

    /**
     * Resolved once when the class loads. Every call takes the same branch for the life of the
     * process.
     */
    private static final boolean LINKED = detect();

    // --- Local copies of the Core constants ---

    private static final float LAPSE_PER_BLOCK = 0.04f;
    private static final float GEOTHERMAL_PER_BLOCK = 0.02f;
    private static final float MAX_GEOTHERMAL = 6.0f;

    private CoreClimate() {
    }

    /** Whether the Core-backed implementation is in use. */
    public static boolean linked() {
        return LINKED;
    }

    public static float altitudeDegrees(int y, int seaLevel) {
        return LINKED ? Linked.altitudeDegrees(y, seaLevel) : publishedAltitudeDegrees(y, seaLevel);
    }

    public static float seasonSensitivity(float meanDegrees) {
        return LINKED ? Linked.seasonSensitivity(meanDegrees) : publishedSeasonSensitivity(meanDegrees);
    }

    // --- Local copies, pure -----------------------------------------------------------------

    /**
     * Altitude adjustment used when Core is not linked. Above sea level: lapse rate. Below:
     * geothermal warmth, capped.
     */
    public static float publishedAltitudeDegrees(int y, int seaLevel) {
        // With sea level 63, y 163 gives -4 degrees and y 13 gives +1. The +6 cap is reached 300
        // blocks below sea level.
        int delta = y - seaLevel;
        return delta >= 0 ? -LAPSE_PER_BLOCK * delta : Math.min(MAX_GEOTHERMAL, GEOTHERMAL_PER_BLOCK * -delta);
    }

    /**
     * Seasonal sensitivity used when Core is not linked, computed on the vanilla temperature scale.
     */
    public static float publishedSeasonSensitivity(float meanDegrees) {
        // Mean 8 maps to vanilla 0.5, giving 0.925. At 17.5 or warmer, vanilla 2.0 gives 0.25. The
        // result stays in [0.2, 1.0].
        return Math.clamp(1.15F - 0.45F * vanillaForDegrees(meanDegrees), 0.2F, 1.0F);
    }

    // --- The seasonal baseline --------------------------------------------------------------

    /**
     * The calendar's seasonal swing when Core is available, the default swing otherwise or when
     * reading it fails.
     */
    public static SeasonalSwing seasons() {
        if (!LINKED) {
            return SeasonalSwing.DEFAULT;
        }
        // Core's classes can still fail to resolve here. That failure falls back to the default.
        try {
            return Linked.seasons();
        } catch (RuntimeException | LinkageError unavailable) {
            return SeasonalSwing.DEFAULT;
        }
    }

    /**
     * Piecewise-linear mapping from degrees to the vanilla temperature scale.
     */
    static float vanillaForDegrees(float degrees) {
        if (degrees <= -28.0F) {
            return -0.5F;
        }
        if (degrees <= -16.15F) {
            return lerp((degrees + 28.0F) / 11.85F, -0.5F, 0.0F);
        }
        if (degrees <= 0.0F) {
            return lerp((degrees + 16.15F) / 16.15F, 0.0F, 0.15F);
        }
        if (degrees <= 8.0F) {
            return lerp(degrees / 8.0F, 0.15F, 0.5F);
        }
        if (degrees <= 13.0F) {
            return lerp((degrees - 8.0F) / 5.0F, 0.5F, 0.8F);
        }
        if (degrees <= 17.0F) {
            return lerp((degrees - 13.0F) / 4.0F, 0.8F, 0.95F);
        }
        // Between 17 and 17.5 degrees the scale ramps steeply from 0.95 to 2.0. For example, 17.25
        // maps to 1.475.
        if (degrees >= 17.5F) {
            return 2.0F;
        }
        return lerp((degrees - 17.0F) / 0.5F, 0.95F, 2.0F);
    }

    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    // --- Detection ---------------------------------------------------------------------------

    private static boolean detect() {
        try {
            // Passing false finds the class without initializing it.
            Class.forName("com.brarora.core.climate.GenesisTemperature", false, CoreClimate.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }

    /** Holds all direct references to Core, so they are only resolved when linked. */
    private static final class Linked {

        /** Vanilla temperature at which the calendar's offsets are read. */
        private static final float REFERENCE_VANILLA = 0.5F;

        static float altitudeDegrees(int y, int seaLevel) {
            return GenesisTemperature.altitudeDegrees(y, seaLevel);
        }

        static float seasonSensitivity(float meanDegrees) {
            return GenesisTemperature.seasonSensitivity(GenesisTemperature.vanillaForDegrees(meanDegrees));
        }

        /**
         * Reads the calendar's winter and summer offsets at the reference temperature and removes
         * the sensitivity applied there.
         */
        static SeasonalSwing seasons() {
            ClimateProvider provider = GenesisClimate.getProvider();
            GenesisTime epoch = GenesisTime.epoch(GenesisCalendar.DEFAULT);
            float sensitivity = GenesisTemperature.seasonSensitivity(REFERENCE_VANILLA);
            float winter = GenesisTemperature.seasonDegreesFor(
                    provider.temperatureOffset(epoch, Season.WINTER, REFERENCE_VANILLA), REFERENCE_VANILLA);
            float summer = GenesisTemperature.seasonDegreesFor(
                    provider.temperatureOffset(epoch, Season.SUMMER, REFERENCE_VANILLA), REFERENCE_VANILLA);
            // If both offsets are near zero, the calendar swing is treated as absent and the
            // default is used instead of a flat climate.
            if (Math.abs(winter) < 0.01F && Math.abs(summer) < 0.01F) {
                return SeasonalSwing.DEFAULT;
            }
            // Dividing out the sensitivity at the reference temperature lets winter() and summer()
            // apply each column's own sensitivity without counting it twice.
            return new SeasonalSwing(winter / sensitivity, summer / sensitivity);
        }
    }
}
