// Stand-in for the companion library (Genesis: Core): its temperature rules (altitude, the
// degrees-to-vanilla scale, season sensitivity and season degrees), as CoreClimate's local copies
// state them.
package com.brarora.core.climate;

public final class GenesisTemperature {

    private static final float LAPSE_PER_BLOCK = 0.04F;
    private static final float GEOTHERMAL_PER_BLOCK = 0.02F;
    private static final float MAX_GEOTHERMAL = 6.0F;

    /** Knots of the piecewise-linear scale: degrees and their vanilla temperatures. */
    private static final float[] DEGREES = {-28.0F, -16.15F, 0.0F, 8.0F, 13.0F, 17.0F, 17.5F};
    private static final float[] VANILLA = {-0.5F, 0.0F, 0.15F, 0.5F, 0.8F, 0.95F, 2.0F};

    private GenesisTemperature() {
    }

    /** Lapse rate above sea level, capped geothermal warmth below it. */
    public static float altitudeDegrees(int y, int seaLevel) {
        int delta = y - seaLevel;
        return delta >= 0 ? -LAPSE_PER_BLOCK * delta : Math.min(MAX_GEOTHERMAL, GEOTHERMAL_PER_BLOCK * -delta);
    }

    /** Degrees to the vanilla scale; flat below -28 and above 17.5 degrees. */
    public static float vanillaForDegrees(float degrees) {
        return interpolate(degrees, DEGREES, VANILLA);
    }

    /** The inverse of {@link #vanillaForDegrees}, clamped to -28..17.5 degrees. */
    static float degreesForVanilla(float vanilla) {
        return interpolate(vanilla, VANILLA, DEGREES);
    }

    /** How strongly seasons act on a place of this vanilla temperature, in [0.2, 1.0]. */
    public static float seasonSensitivity(float vanilla) {
        return Math.clamp(1.15F - 0.45F * vanilla, 0.2F, 1.0F);
    }

    /**
     * A provider's offset in degrees: the degrees of {@code vanilla + offset} less those of
     * {@code vanilla}. Past the ends of the scale the change is cut off there.
     */
    public static float seasonDegreesFor(float offset, float vanilla) {
        return degreesForVanilla(vanilla + offset) - degreesForVanilla(vanilla);
    }

    private static float interpolate(float x, float[] xs, float[] ys) {
        if (x <= xs[0]) {
            return ys[0];
        }
        for (int i = 1; i < xs.length; i++) {
            if (x <= xs[i]) {
                return ys[i - 1] + (x - xs[i - 1]) / (xs[i] - xs[i - 1]) * (ys[i] - ys[i - 1]);
            }
        }
        return ys[ys.length - 1];
    }
}
