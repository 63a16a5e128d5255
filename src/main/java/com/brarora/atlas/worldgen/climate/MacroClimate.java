package com.brarora.atlas.worldgen.climate;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;
import com.brarora.atlas.worldgen.terrain.MonotoneSpline;
import com.brarora.atlas.worldgen.terrain.TerrainColumn;

import java.util.Objects;

/**
 * Per-column climate: temperature from the latitude belts and altitude, seasonal extremes, and
 * humidity.
 *
 * <p>Humidity is circulation by latitude, continentality, a rain shadow derived from the mountain
 * mask, and one low-frequency Simplex term.</p>
 */
public final class MacroClimate {

    /** Axial latitude -> base humidity from the large-scale circulation. */
    private static final MonotoneSpline CIRCULATION = new MonotoneSpline(
            new double[] { 0.00, 0.12, 0.28, 0.40, 0.55, 0.70, 0.85, 1.00 },
            new double[] { 0.80, 0.72, 0.24, 0.38, 0.62, 0.55, 0.42, 0.30 });

    /** How much continentality lowers humidity. */
    private static final double CONTINENTAL_DRYING = 0.22;

    /** How much an upwind mountain range lowers humidity. */
    private static final double RAIN_SHADOW = 0.32;

    /** The shadow is cast by a range some way upwind, not at your feet. */
    static final double SHADOW_NEAR = 600, SHADOW_FAR = 1500;

    /** Latitude band in which the prevailing wind blows from the opposite side. */
    private static final float WESTERLIES_FROM = 0.33F, WESTERLIES_TO = 0.72F;

    private static final double NOISE_HUMIDITY = 0.36;
    private static final double NOISE_SCALE = 3_000;
    /**
     * This salt is kept apart from the ClimateBelts salts so humidity noise does not track
     * temperature noise.
     */
    private static final int SALT_HUMIDITY = 202440720;
    private static final double MASSIF_ELEVATION = 0.5;

    private final LayeredTerrainNoise terrain;
    private final ClimateBelts belts;
    private final SeasonalSwing seasons;
    private final FastNoiseLite humidityNoise;
    private final int seaLevel;
    private final double mountainHeight;

    public MacroClimate(LayeredTerrainNoise terrain, SeasonalSwing seasons) {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.belts = terrain.belts();
        this.seasons = Objects.requireNonNull(seasons, "seasons");
        this.seaLevel = terrain.profile().seaLevel();
        this.mountainHeight = terrain.profile().mountainHeight();
        this.humidityNoise = new FastNoiseLite(
                NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(terrain.worldSeed(), SALT_HUMIDITY),
                        1.0 / NOISE_SCALE)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
    }

    public ClimateBelts belts() {
        return belts;
    }

    public SeasonalSwing seasons() {
        return seasons;
    }

    public void sample(double x, double z, TerrainColumn column, ClimateSample out) {
        float latitude = belts.latitude(x, z);
        float sea = belts.seaLevelDegrees(x, z, latitude);
        out.latitude = latitude;
        out.seaLevelDegrees = sea;
        // Altitude comes from the regional elevation, not the block y, so the mean temperature
        // follows broad relief rather than local ground.
        out.meanDegrees = sea + CoreClimate.altitudeDegrees(
                seaLevel + (int) Math.round(regionalElevation(column)), seaLevel);
        // Seasons use the altitude-adjusted mean, so sensitivity reflects the column's actual
        // mean.
        out.winterDegrees = seasons.winter(out.meanDegrees);
        out.summerDegrees = seasons.summer(out.meanDegrees);

        double humidity = CIRCULATION.at(latitude);
        humidity -= CONTINENTAL_DRYING * smoothstep(0.12, 0.65, column.continentalness);
        // At mountain 0.15 half the shadow applies. At 0.3 or more it does not apply at all.
        if (column.mountain < 0.3F) {
            // The rain shadow fades out as the column itself becomes mountainous.
            humidity -= RAIN_SHADOW * rainShadow(x, z, latitude) * (1 - column.mountain / 0.3);
        }
        // Noise of up to plus or minus 0.36 can push humidity past either end, which the clamp
        // below absorbs.
        humidity += humidityNoise.sample(x, z) * NOISE_HUMIDITY;
        out.humidity = (float) Math.clamp(humidity, 0, 1);
    }

    /**
     * Approximate regional height above sea level: continent height plus part of the mountain
     * relief.
     */
    private double regionalElevation(TerrainColumn column) {
        double base = Math.max(0, terrain.continentHeight(column.continentalness));
        // With mountain 1 and mountainHeight 200, this adds 100 blocks.
        return base + column.mountain * mountainHeight * MASSIF_ELEVATION;
    }

    private double rainShadow(double x, double z, float latitude) {
        // Within [0.33, 0.72) the wind comes from -x, and elsewhere from +x.
        double upwind = (latitude >= WESTERLIES_FROM && latitude < WESTERLIES_TO) ? -1 : 1;
        double near = terrain.mountainMask(x + upwind * SHADOW_NEAR, z);
        double far = terrain.mountainMask(x + upwind * SHADOW_FAR, z);
        // A range at the far distance counts at 70% of a near one.
        return Math.max(near, 0.7 * far);
    }

    static double smoothstep(double edge0, double edge1, double value) {
        double t = Math.clamp((value - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }
}
