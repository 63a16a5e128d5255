/*
 * Holds the seventeen parameters of the terrain heightfield as an immutable record. Its compact
 * constructor checks every value, so any instance that exists is in range. defaults() supplies the
 * baseline values, and each with* method returns a copy with one knob changed, passing through the
 * same checks again.
 */
package com.brarora.atlas.worldgen.terrain;

/**
 * Tunable knobs for the terrain heightfield. The constructor rejects
 * out-of-range values: scales and canyon width must be positive and finite,
 * heights, lifts, depths and warp strength non-negative and finite, and
 * {@code landBias} within -1..1.
 */
public record TerrainProfile(
        int seaLevel,
        int minSurface,
        int maxSurface,
        double continentScale,
        double landBias,
        double warpScale,
        double warpStrength,
        double mountainScale,
        double ridgeScale,
        double mountainHeight,
        double hillScale,
        double hillHeight,
        double floodplainScale,
        double floodplainLift,
        double canyonScale,
        double canyonDepth,
        double canyonWidth
) {

    public TerrainProfile {
        // The test is strict on both sides, so a seaLevel equal to either bound is rejected.
        // defaults() satisfies it with -40 < 63 < 315.
        if (!(minSurface < seaLevel && seaLevel < maxSurface)) {
            throw new IllegalArgumentException(
                    "need minSurface < seaLevel < maxSurface: " + minSurface + ", " + seaLevel + ", " + maxSurface);
        }
        requirePositive("continentScale", continentScale);
        requirePositive("warpScale", warpScale);
        requirePositive("mountainScale", mountainScale);
        requirePositive("ridgeScale", ridgeScale);
        requirePositive("hillScale", hillScale);
        requirePositive("floodplainScale", floodplainScale);
        requirePositive("canyonScale", canyonScale);
        requirePositive("canyonWidth", canyonWidth);
        requireNonNegative("warpStrength", warpStrength);
        requireNonNegative("mountainHeight", mountainHeight);
        requireNonNegative("hillHeight", hillHeight);
        requireNonNegative("floodplainLift", floodplainLift);
        requireNonNegative("canyonDepth", canyonDepth);
        // The range test is negated so that NaN, for which both comparisons are false, is rejected
        // as well.
        if (!(landBias >= -1.0 && landBias <= 1.0)) {
            throw new IllegalArgumentException("landBias must be within -1..1: " + landBias);
        }
    }

    /**
     * The baseline profile that every preset starts from.
     */
    public static TerrainProfile defaults() {
        // Arguments are positional in component order: seaLevel 63, minSurface -40, maxSurface
        // 315, continentScale 12000, landBias 0.05, warpScale 900, warpStrength 250, mountainScale
        // 16000, ridgeScale 600, mountainHeight 150, hillScale 380, hillHeight 3.5,
        // floodplainScale 2000, floodplainLift 3.0, canyonScale 800, canyonDepth 0.0, canyonWidth
        // 0.12.
        return new TerrainProfile(
                63, -40, 315,
                12000.0, 0.05,
                900.0, 250.0,
                16000.0,
                600.0,
                150.0,
                380.0,
                3.5,
                2000.0,
                3.0,
                800.0,
                0.0,
                0.12);
    }

    /**
     * The copy goes through the canonical constructor, so an out-of-range argument such as 1.5
     * throws instead of returning a profile.
     */
    public TerrainProfile withLandBias(double landBias) {
        return new TerrainProfile(seaLevel, minSurface, maxSurface, continentScale, landBias, warpScale, warpStrength,
                mountainScale, ridgeScale, mountainHeight, hillScale, hillHeight, floodplainScale, floodplainLift,
                canyonScale, canyonDepth, canyonWidth);
    }

    /**
     * Like the other withers, this keeps every other component and revalidates them all, so a
     * negative height throws.
     */
    public TerrainProfile withMountainHeight(double mountainHeight) {
        return new TerrainProfile(seaLevel, minSurface, maxSurface, continentScale, landBias, warpScale, warpStrength,
                mountainScale, ridgeScale, mountainHeight, hillScale, hillHeight, floodplainScale, floodplainLift,
                canyonScale, canyonDepth, canyonWidth);
    }

    public TerrainProfile withContinentScale(double continentScale) {
        return new TerrainProfile(seaLevel, minSurface, maxSurface, continentScale, landBias, warpScale, warpStrength,
                mountainScale, ridgeScale, mountainHeight, hillScale, hillHeight, floodplainScale, floodplainLift,
                canyonScale, canyonDepth, canyonWidth);
    }

    private static void requirePositive(String name, double value) {
        // NaN fails value > 0.0 and infinity fails isFinite, so both are rejected along with zero
        // and negative values.
        if (!(value > 0.0) || !Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be a positive finite number: " + value);
        }
    }

    private static void requireNonNegative(String name, double value) {
        // Zero passes here, which canyonDepth 0.0 in defaults() relies on. NaN and infinities are
        // rejected just as in requirePositive.
        if (!(value >= 0.0) || !Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be zero or more: " + value);
        }
    }
}
