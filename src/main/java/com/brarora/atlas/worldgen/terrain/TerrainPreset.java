/*
 * Maps a fixed set of named terrain shapes to ready-built TerrainProfile values and back. Each
 * constant applies its operator to TerrainProfile.defaults() once, when the enum is initialised,
 * and keeps the result. of() then finds a preset by comparing a profile against those stored
 * values.
 */
package com.brarora.atlas.worldgen.terrain;

import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Named terrain shapes. Each overrides a handful of {@link TerrainProfile}
 * knobs and inherits the rest from {@link TerrainProfile#defaults()}; a custom
 * profile reports no preset.
 */
public enum TerrainPreset {

    /**
     * The identity operator makes this preset's profile equal to defaults(), so of(defaults())
     * returns DEFAULT, the first constant checked.
     */
    DEFAULT("default", p -> p),

    CONTINENTS("continents", p -> with(p, 18000.0, 0.20, p.warpStrength(), p.mountainScale(),
            160.0, p.hillHeight(), p.floodplainLift(), p.canyonScale(), p.canyonDepth(), p.canyonWidth())),

    /**
     * A landBias of -0.22 is still inside the -1..1 range the profile constructor enforces.
     */
    ARCHIPELAGO("archipelago", p -> with(p, 4000.0, -0.22, 350.0, p.mountainScale(),
            p.mountainHeight(), p.hillHeight(), p.floodplainLift(), p.canyonScale(), p.canyonDepth(), p.canyonWidth())),

    HIGHLANDS("highlands", p -> with(p, p.continentScale(), p.landBias(), p.warpStrength(), 11000.0,
            220.0, 6.0, p.floodplainLift(), p.canyonScale(), p.canyonDepth(), p.canyonWidth())),

    LOWLANDS("lowlands", p -> with(p, p.continentScale(), p.landBias(), p.warpStrength(), p.mountainScale(),
            65.0, 2.0, 1.5, p.canyonScale(), p.canyonDepth(), p.canyonWidth())),

    /**
     * This is the only preset with a non-zero canyonDepth, since defaults() sets it to 0.0.
     */
    CANYONLANDS("canyonlands", p -> with(p, p.continentScale(), p.landBias(), p.warpStrength(), p.mountainScale(),
            p.mountainHeight(), p.hillHeight(), p.floodplainLift(), 900.0, 75.0, 0.18));

    private final String serializedName;
    private final TerrainProfile profile;

    TerrainPreset(String serializedName, UnaryOperator<TerrainProfile> fromDefaults) {
        this.serializedName = serializedName;
        // The profile is built once per constant, and the record's validation runs here, so an
        // out-of-range override throws during enum class initialisation.
        this.profile = fromDefaults.apply(TerrainProfile.defaults());
    }

    public String serializedName() {
        return serializedName;
    }

    public TerrainProfile profile() {
        return profile;
    }

    /**
     * The preset a profile exactly matches, or {@code null} for a custom shape.
     */
    public static @Nullable TerrainPreset of(TerrainProfile profile) {
        for (var preset : values()) {
            // Record equality compares all seventeen components. A profile that differs from a
            // preset in any one value, even one the preset does not override, therefore matches
            // nothing and yields null.
            if (preset.profile.equals(profile)) {
                return preset;
            }
        }
        return null;
    }

    private static TerrainProfile with(
            TerrainProfile p,
            double continentScale,
            double landBias,
            double warpStrength,
            double mountainScale,
            double mountainHeight,
            double hillHeight,
            double floodplainLift,
            double canyonScale,
            double canyonDepth,
            double canyonWidth
    ) {
        // The three surface levels and the warp, ridge, hill and floodplain scales are copied from
        // p. The ten remaining components take the arguments.
        return new TerrainProfile(
                p.seaLevel(), p.minSurface(), p.maxSurface(),
                continentScale, landBias, p.warpScale(), warpStrength, mountainScale,
                p.ridgeScale(), mountainHeight, p.hillScale(), hillHeight,
                p.floodplainScale(), floodplainLift, canyonScale, canyonDepth, canyonWidth);
    }
}
