/*
 * Reads and writes a terrain profile as one flat map of optional keys, each falling back to the
 * value in TerrainProfile.defaults() when absent. The seventeen fields are decoded as two record
 * groups, three integer heights and fourteen shape doubles, which Codec.mapPair joins at the same
 * map level, so the data has no nesting. Decoding hands the pair to build, which checks the
 * surface range and then constructs the profile, turning a constructor rejection into a codec
 * error rather than a thrown exception. Encoding runs split, the reverse mapping, and wraps its
 * result as a success.
 */
package com.brarora.atlas.world;

import com.brarora.atlas.worldgen.terrain.TerrainProfile;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class TerrainProfileCodec {
    private TerrainProfileCodec() {
    }

    /**
     * The vertical heights form their own group because one RecordCodecBuilder group takes at most
     * sixteen fields and the profile has seventeen.
     */
    private record Vertical(int seaLevel, int minSurface, int maxSurface) {
    }

    private record Shape(
            double continentScale, double landBias, double warpScale, double warpStrength,
            double mountainScale, double ridgeScale, double mountainHeight,
            double hillScale, double hillHeight, double floodplainScale,
            double floodplainLift, double canyonScale, double canyonDepth, double canyonWidth) {
    }

    /**
     * Built once when the class loads; every optional field takes its default from here, so an
     * empty map decodes to exactly these values.
     */
    private static final TerrainProfile DEFAULTS = TerrainProfile.defaults();
    /**
     * Inclusive limits that build applies to min_surface and max_surface; only the lower limit of
     * min_surface and the upper limit of max_surface are checked here.
     */
    private static final int LOWEST_SURFACE = -56;
    private static final int HIGHEST_SURFACE = 315;

    private static final MapCodec<Vertical> VERTICAL = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("sea_level", DEFAULTS.seaLevel()).forGetter(Vertical::seaLevel),
            Codec.INT.optionalFieldOf("min_surface", DEFAULTS.minSurface()).forGetter(Vertical::minSurface),
            Codec.INT.optionalFieldOf("max_surface", DEFAULTS.maxSurface()).forGetter(Vertical::maxSurface)).apply(instance, Vertical::new));

    private static final MapCodec<Shape> SHAPE = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.DOUBLE.optionalFieldOf("continent_scale", DEFAULTS.continentScale()).forGetter(Shape::continentScale),
            Codec.DOUBLE.optionalFieldOf("land_bias", DEFAULTS.landBias()).forGetter(Shape::landBias),
            Codec.DOUBLE.optionalFieldOf("warp_scale", DEFAULTS.warpScale()).forGetter(Shape::warpScale),
            Codec.DOUBLE.optionalFieldOf("warp_strength", DEFAULTS.warpStrength()).forGetter(Shape::warpStrength),
            Codec.DOUBLE.optionalFieldOf("mountain_scale", DEFAULTS.mountainScale()).forGetter(Shape::mountainScale),
            Codec.DOUBLE.optionalFieldOf("ridge_scale", DEFAULTS.ridgeScale()).forGetter(Shape::ridgeScale),
            Codec.DOUBLE.optionalFieldOf("mountain_height", DEFAULTS.mountainHeight()).forGetter(Shape::mountainHeight),
            Codec.DOUBLE.optionalFieldOf("hill_scale", DEFAULTS.hillScale()).forGetter(Shape::hillScale),
            Codec.DOUBLE.optionalFieldOf("hill_height", DEFAULTS.hillHeight()).forGetter(Shape::hillHeight),
            Codec.DOUBLE.optionalFieldOf("floodplain_scale", DEFAULTS.floodplainScale()).forGetter(Shape::floodplainScale),
            Codec.DOUBLE.optionalFieldOf("floodplain_lift", DEFAULTS.floodplainLift()).forGetter(Shape::floodplainLift),
            Codec.DOUBLE.optionalFieldOf("canyon_scale", DEFAULTS.canyonScale()).forGetter(Shape::canyonScale),
            Codec.DOUBLE.optionalFieldOf("canyon_depth", DEFAULTS.canyonDepth()).forGetter(Shape::canyonDepth),
            Codec.DOUBLE.optionalFieldOf("canyon_width", DEFAULTS.canyonWidth()).forGetter(Shape::canyonWidth)).apply(instance, Shape::new));

    /**
     * Both groups read from the same map, so their keys sit side by side; flatXmap lets decoding
     * fail through build while encoding cannot fail.
     */
    public static final MapCodec<TerrainProfile> MAP_CODEC = Codec.mapPair(VERTICAL, SHAPE)
            .flatXmap(TerrainProfileCodec::build, profile -> DataResult.success(split(profile)));

    /**
     * The same codec in object form, for places that need a standalone codec rather than fields
     * merged into a parent map.
     */
    public static final Codec<TerrainProfile> CODEC = MAP_CODEC.codec();

    private static DataResult<TerrainProfile> build(Pair<Vertical, Shape> fields) {
        Vertical v = fields.getFirst();
        Shape s = fields.getSecond();
        // Example: min_surface -60 fails here with the message ending "-60..315" when max_surface
        // is 315; -56 passes because the limit is inclusive.
        if (v.minSurface() < LOWEST_SURFACE || v.maxSurface() > HIGHEST_SURFACE) {
            return DataResult.error(() -> "Atlas terrain surface must stay within Y -56..315: "
                    + v.minSurface() + ".." + v.maxSurface());
        }
        // The constructor may reject other values with IllegalArgumentException; catching it
        // returns a decode error carrying the constructor's message.
        try {
            return DataResult.success(new TerrainProfile(
                    v.seaLevel(), v.minSurface(), v.maxSurface(),
                    s.continentScale(), s.landBias(), s.warpScale(), s.warpStrength(),
                    s.mountainScale(), s.ridgeScale(), s.mountainHeight(),
                    s.hillScale(), s.hillHeight(), s.floodplainScale(),
                    s.floodplainLift(), s.canyonScale(), s.canyonDepth(),
                    s.canyonWidth()));
        } catch (IllegalArgumentException invalid) {
            return DataResult.error(() -> "Invalid Atlas terrain profile: " + invalid.getMessage());
        }
    }

    /**
     * Arguments are positional, so they must follow the component order of Vertical and Shape;
     * swapping two doubles would compile and encode them under the wrong keys.
     */
    private static Pair<Vertical, Shape> split(TerrainProfile p) {
        return Pair.of(
                new Vertical(p.seaLevel(), p.minSurface(), p.maxSurface()),
                new Shape(p.continentScale(), p.landBias(),
                        p.warpScale(), p.warpStrength(),
                        p.mountainScale(), p.ridgeScale(),
                        p.mountainHeight(), p.hillScale(),
                        p.hillHeight(), p.floodplainScale(),
                        p.floodplainLift(), p.canyonScale(),
                        p.canyonDepth(), p.canyonWidth()));
    }
}
