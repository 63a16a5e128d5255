/*
 * Picks a surface biome, a cave biome and a deep-dark flag for each column from terrain, climate,
 * rivers and a neighbour vote. sample drives the path: land fills a Climate and TerrainColumn,
 * fixed handles oceans, mushroom islands, enclaves and peaks, climateBiome maps the rest through
 * band tables, vote lets nearby 4-block cells override a lone result, and isRiver paints river
 * beds last. Results for 4-block cells and neighbour verdicts are packed into longs and kept in
 * two SnapshotCache instances. Working objects live in a ThreadLocal Scratch, so each thread
 * reuses its own buffers and ColumnBiome results are filled in place.
 */
package com.brarora.atlas.worldgen.biome;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.AtlasWorld;
import com.brarora.atlas.worldgen.cache.SnapshotCache;
import com.brarora.atlas.worldgen.climate.ClimateSample;
import com.brarora.atlas.worldgen.climate.MacroClimate;
import com.brarora.atlas.worldgen.climate.TreelineField;
import com.brarora.atlas.worldgen.landform.LandformKind;
import com.brarora.atlas.worldgen.river.RiverCarver;
import com.brarora.atlas.worldgen.river.RiverSample;
import com.brarora.atlas.worldgen.river.WatershedSettings;
import com.brarora.atlas.worldgen.surface.SurfaceCover;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;
import com.brarora.atlas.worldgen.terrain.TerrainColumn;

import java.util.Arrays;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class BiomeChooser {
    /**
     * Weirdness noise runs at a frequency of one over this many blocks; its sign picks table
     * variants and peak or badlands kinds, and values below -0.55 make stony shores.
     */
    private static final double WEIRDNESS_SCALE = 2400.0;
    /**
     * Climate is read up to this many blocks away from the column on each axis, scaled by the warp
     * noise value.
     */
    private static final double WARP_AMPLITUDE = 130.0;
    private static final double WARP_SCALE = 700.0;
    /**
     * Weirdness noise is multiplied by this and clamped to -1..1 in spread, so moderate noise
     * values reach the ends of the range.
     */
    private static final float CLIMATE_GAIN = 1.7f;

    // Temperature thresholds are in degrees.
    static final float TREE_LINE_SUMMER = 10f;
    static final float ALPINE_MOUNTAIN = 0.30f;
    static final float BOREAL_WINTER = -12f;
    static final float TEMPERATE_WINTER = -3f;
    static final float HOT_MEAN = 16.5f;
    // Hot columns drier than this band as desert; their humidity is then
    // stretched by DRY_STRETCH so they still span every humidity band.
    static final float HOT_DRY = 0.42f;
    /**
     * Example: a hot column with humidity 0.40 becomes 0.40 * 1.904762 ≈ 0.762, which lands in
     * humidity band 4.
     */
    private static final float DRY_STRETCH = 1.904762f;

    /**
     * Ascending thresholds; humidityBand counts how many a value reaches, giving bands 0 to 4 that
     * index the five columns of each table.
     */
    private static final float[] HUMIDITY_BANDS = {0.28f, 0.42f, 0.55f, 0.68f};
    // Above this humidity the caves under a column are lush.
    private static final float LUSH_HUMIDITY = 0.66f;
    /**
     * Distance from the bank, in blocks, that is still painted as river.
     */
    static final float RIVER_MARGIN = 4.5f;

    /** Continentalness above which inland ground reads as plateau. */
    private static final float PLATEAU_BELT = 0.36f;

    /**
     * Neighbour vote radius in blocks. Eight points on a rotated circle of
     * about this radius vote on the biome, so patches read as rounded cells
     * rather than streaks.
     */
    static final double VOTE_RADIUS = 128.0;
    /**
     * The vote radius swings by this fraction times the radius noise; a noise value of 0.5 gives
     * 128 * 1.1 = 140.8 blocks.
     */
    private static final double VOTE_RADIUS_SWING = 0.20;
    private static final double VOTE_SHAPE_SCALE = 1_000.0;
    /**
     * A column keeps its biome with at least KEEP_VOTES matching neighbours; a rival needs
     * SWALLOW_VOTES of the eight to replace it.
     */
    private static final int KEEP_VOTES = 1;
    private static final int SWALLOW_VOTES = 5;

    /**
     * Salts derive a separate layer seed per noise belt from the world seed, so the five fields
     * differ from each other.
     */
    private static final int SALT_WEIRDNESS = 0x0B10_0003;
    private static final int SALT_WARP_X = 0x0B10_0004;
    private static final int SALT_WARP_Z = 0x0B10_0005;
    private static final int SALT_VOTE_ANGLE = 0x0B10_0006;
    private static final int SALT_VOTE_RADIUS = 0x0B10_0007;
    /**
     * A column counts as shore when it is less than SHORE_RELIEF blocks above sea level and its
     * continentalness is below COASTAL_LAND; water more than DEEP_WATER blocks below sea level
     * takes the deep ocean row.
     */
    private static final float SHORE_RELIEF = 3f;
    private static final float COASTAL_LAND = 0.02f;
    private static final float DEEP_WATER = 22f;
    /**
     * Unit directions at 45 degree steps; vote rotates them by a noise angle and scales them by
     * the radius.
     */
    private static final double[] VOTE_X = {1.0, 0.70710678118654752, 0.0, -0.70710678118654752,
        -1.0, -0.70710678118654752, 0.0, 0.70710678118654752};
    private static final double[] VOTE_Z = {0.0, 0.70710678118654752, 1.0, 0.70710678118654752,
        0.0, -0.70710678118654752, -1.0, -0.70710678118654752};

    /**
     * Cached values() arrays map stored ordinals back to enums in unpack and vote without a fresh
     * array on each call.
     */
    private static final BiomeRole[] ROLES = BiomeRole.values();
    private static final SurfaceCover[] COVERS = SurfaceCover.values();
    static final float MONTANE_BAND = 40f;
    /**
     * Set in every packed cell and verdict; the caches are read with Long.MIN_VALUE as the miss
     * value, and this bit keeps every stored value different from it.
     */
    private static final long PRESENT = 0x2000;

    // Rows by temperature band, cold to hot; columns by humidity band, dry to
    // wet.
    private static final BiomeRole[][] MIDDLE = {
        {BiomeRole.SNOWY_PLAINS, BiomeRole.SNOWY_PLAINS, BiomeRole.SNOWY_PLAINS,
            BiomeRole.SNOWY_TAIGA, BiomeRole.TAIGA},
        {BiomeRole.PLAINS, BiomeRole.PLAINS, BiomeRole.FOREST,
            BiomeRole.TAIGA, BiomeRole.OLD_GROWTH_SPRUCE_TAIGA},
        {BiomeRole.FLOWER_FOREST, BiomeRole.PLAINS, BiomeRole.FOREST,
            BiomeRole.BIRCH_FOREST, BiomeRole.DARK_FOREST},
        {BiomeRole.SAVANNA, BiomeRole.SAVANNA, BiomeRole.FOREST,
            BiomeRole.JUNGLE, BiomeRole.JUNGLE},
        {BiomeRole.DESERT, BiomeRole.DESERT, BiomeRole.DESERT, BiomeRole.DESERT, BiomeRole.DESERT}
    };

    // Variants of MIDDLE used where weirdness is non-negative. Empty cells
    // keep MIDDLE.
    private static final BiomeRole[][] MIDDLE_VARIANT = {
        {BiomeRole.ICE_SPIKES, null, BiomeRole.SNOWY_TAIGA, null, null},
        {null, null, null, null, BiomeRole.OLD_GROWTH_PINE_TAIGA},
        {BiomeRole.SUNFLOWER_PLAINS, null, null, BiomeRole.OLD_GROWTH_BIRCH_FOREST, null},
        {null, null, BiomeRole.PLAINS, BiomeRole.SPARSE_JUNGLE, BiomeRole.BAMBOO_JUNGLE},
        {null, null, null, null, null}
    };

    // Plateaus over the same climate box.
    private static final BiomeRole[][] PLATEAU = {
        {BiomeRole.SNOWY_PLAINS, BiomeRole.SNOWY_PLAINS, BiomeRole.SNOWY_PLAINS,
            BiomeRole.SNOWY_TAIGA, BiomeRole.SNOWY_TAIGA},
        {BiomeRole.MEADOW, BiomeRole.MEADOW, BiomeRole.FOREST,
            BiomeRole.TAIGA, BiomeRole.OLD_GROWTH_SPRUCE_TAIGA},
        {BiomeRole.MEADOW, BiomeRole.MEADOW, BiomeRole.MEADOW, BiomeRole.MEADOW, BiomeRole.PALE_GARDEN},
        {BiomeRole.SAVANNA_PLATEAU, BiomeRole.SAVANNA_PLATEAU, BiomeRole.FOREST,
            BiomeRole.FOREST, BiomeRole.JUNGLE},
        {BiomeRole.BADLANDS, BiomeRole.BADLANDS, BiomeRole.BADLANDS,
            BiomeRole.WOODED_BADLANDS, BiomeRole.WOODED_BADLANDS}
    };

    /**
     * Plateau variants used where weirdness is non-negative; null cells keep PLATEAU.
     */
    private static final BiomeRole[][] PLATEAU_VARIANT = {
        {BiomeRole.ICE_SPIKES, null, null, null, null},
        {BiomeRole.CHERRY_GROVE, null, BiomeRole.MEADOW, BiomeRole.MEADOW, BiomeRole.OLD_GROWTH_PINE_TAIGA},
        {BiomeRole.CHERRY_GROVE, BiomeRole.CHERRY_GROVE, BiomeRole.FOREST, BiomeRole.BIRCH_FOREST, null},
        {null, null, null, null, null},
        {BiomeRole.ERODED_BADLANDS, BiomeRole.ERODED_BADLANDS, null, null, null}
    };

    /**
     * Windswept biomes for mid-mountain ground; the null rows for bands 3 and 4 fall through to
     * windswept savanna or the middle table.
     */
    private static final BiomeRole[][] SHATTERED = {
        {BiomeRole.WINDSWEPT_GRAVELLY_HILLS, BiomeRole.WINDSWEPT_GRAVELLY_HILLS,
            BiomeRole.WINDSWEPT_HILLS, BiomeRole.WINDSWEPT_FOREST, BiomeRole.WINDSWEPT_FOREST},
        {BiomeRole.WINDSWEPT_GRAVELLY_HILLS, BiomeRole.WINDSWEPT_GRAVELLY_HILLS,
            BiomeRole.WINDSWEPT_HILLS, BiomeRole.WINDSWEPT_FOREST, BiomeRole.WINDSWEPT_FOREST},
        {BiomeRole.WINDSWEPT_HILLS, BiomeRole.WINDSWEPT_HILLS, BiomeRole.WINDSWEPT_HILLS,
            BiomeRole.WINDSWEPT_FOREST, BiomeRole.WINDSWEPT_FOREST},
        {null, null, null, null, null},
        {null, null, null, null, null}
    };

    /**
     * Row 0 is deep water, row 1 shallow; columns are temperature bands 0 to 4.
     */
    private static final BiomeRole[][] OCEANS = {
        {BiomeRole.DEEP_FROZEN_OCEAN, BiomeRole.DEEP_COLD_OCEAN,
            BiomeRole.DEEP_OCEAN, BiomeRole.DEEP_LUKEWARM_OCEAN, BiomeRole.WARM_OCEAN},
        {BiomeRole.FROZEN_OCEAN, BiomeRole.COLD_OCEAN,
            BiomeRole.OCEAN, BiomeRole.LUKEWARM_OCEAN, BiomeRole.WARM_OCEAN}
    };

    private final AtlasWorld world;
    private final float seaLevel;
    private final MacroClimate climate;
    /**
     * The five noise belts are built once in the constructor from the world seed and only read
     * afterwards.
     */
    private final FastNoiseLite weirdness;
    private final FastNoiseLite warpX;
    private final FastNoiseLite warpZ;
    private final FastNoiseLite voteAngle;
    private final FastNoiseLite voteRadius;
    /**
     * How many river cells sampleRiver searches around a point, sized so that half the widest
     * river plus RIVER_MARGIN is covered.
     */
    private final int riverSearchCells;
    /**
     * Packed ColumnBiome results keyed by 4-block cell, filled by sampleCell.
     */
    private final SnapshotCache cells = new SnapshotCache(16);
    /** Bit 13 marks a present verdict. */
    private final SnapshotCache verdicts = new SnapshotCache(17);
    /**
     * Per-thread buffers, so sample and vote allocate nothing per call and threads never write
     * each other's buffers.
     */
    private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);

    public BiomeChooser(AtlasWorld world) {
        this.world = Objects.requireNonNull(world, "world");
        LayeredTerrainNoise terrain = world.terrain();
        this.seaLevel = terrain.profile().seaLevel();
        long seed = terrain.worldSeed();
        this.climate = world.climate();
        this.weirdness = belt(seed, SALT_WEIRDNESS, WEIRDNESS_SCALE, 1);
        this.warpX = belt(seed, SALT_WARP_X, WARP_SCALE, 2);
        this.warpZ = belt(seed, SALT_WARP_Z, WARP_SCALE, 2);
        this.voteAngle = belt(seed, SALT_VOTE_ANGLE, VOTE_SHAPE_SCALE, 1);
        this.voteRadius = belt(seed, SALT_VOTE_RADIUS, VOTE_SHAPE_SCALE, 1);
        WatershedSettings rivers = world.rivers().settings();
        // Example: a maximum width of 24 and cell size of 16 give reach 12 + 4.5 = 16.5,
        // ceil(1.03) = 2, plus 2 = 4 cells.
        double reach = rivers.maxWidth() * 0.5 + RIVER_MARGIN;
        this.riverSearchCells = (int) Math.ceil(reach / rivers.cellSize()) + 2;
    }

    /**
     * Builds a simplex FBM noise with frequency 1/scale and the given octaves, seeded by the
     * salted layer seed.
     */
    private static FastNoiseLite belt(long seed, int salt, double scale, int octaves) {
        return new FastNoiseLite(NoiseSettings.simplex(LayeredTerrainNoise.layerSeed(seed, salt), 1.0 / scale)
            .withFractal(NoiseSettings.FractalType.FBM, octaves));
    }

    /** The biome of the ground itself, ignoring caves. */
    public BiomeRole choose(double x, double z) {
        // The result is written into this thread's reused column, so only the returned surface
        // role survives; a later call on the same thread overwrites the rest.
        ColumnBiome column = scratch.get().column;
        sample(x, z, column);
        return column.surface;
    }

    /** Biomes for a 4-block cell, shared by every column inside it. */
    public void sampleCell(int quartX, int quartZ, ColumnBiome out) {
        // A cached cell skips all sampling; every column in the cell then sees the same height and
        // biomes.
        long key = SnapshotCache.key(quartX, quartZ);
        long packed = cells.get(key);
        if (packed != Long.MIN_VALUE) {
            unpack(packed, out);
            return;
        }
        // Samples the cell centre: quartX -1 covers blocks -4 to -1 and samples at -4 + 2 = -2.
        sample((quartX << 2) + 2, (quartZ << 2) + 2, out);
        cells.put(key, pack(out));
    }

    public void sample(double x, double z, ColumnBiome out) {
        Scratch s = scratch.get();
        // This local climate is the Scratch buffer, not the climate field; vote later fills the
        // separate neighbour buffers, so these values are still intact when isRiver reads them.
        Climate climate = s.climate;
        land(x, z, s.terrain, climate);
        out.height = climate.height;
        // Deep dark only lies under mountain ground.
        out.deepDark = s.terrain.mountain > 0.12f;
        // Lush caves follow raw humidity, not the stretched humidity band.
        out.cave = climate.humidity > LUSH_HUMIDITY ? BiomeRole.LUSH_CAVES : null;

        // Fixed biomes skip the vote entirely; only climate-table biomes can be overridden by
        // neighbours.
        BiomeRole ground = fixed(climate, s.terrain);
        if (ground == null) {
            ground = vote(x, z, climateBiome(climate, s.terrain), s);
        }
        // Cover comes from the ground biome even where the surface is then painted as river.
        out.cover = ground.cover();
        // The river test samples at the carver's warped point, so the painted
        // bed matches the carved channel.
        out.surface = isRiver(x, z, climate, s)
            ? (climate.temperatureBand == 0 ? BiomeRole.FROZEN_RIVER : BiomeRole.RIVER)
            : ground;
    }

    /** The biome a block in this column belongs to, caves included. */
    public static BiomeRole atHeight(ColumnBiome column, int y) {
        // Within 18 blocks of the surface, or in low columns, the surface
        // biome holds.
        if (y > column.height - 18f || column.height < 60f) {
            return column.surface;
        }
        // Example: height 120 keeps the surface down to y 103; below that, y under -10 gives deep
        // dark on mountain ground, otherwise the cave biome or the surface.
        if (y < -10 && column.deepDark) {
            return BiomeRole.DEEP_DARK;
        }
        return column.cave != null ? column.cave : column.surface;
    }

    /**
     * Per-column working state filled by land; temperatureBand and humidityBand index the biome
     * tables.
     */
    private static final class Climate {
        final ClimateSample sample = new ClimateSample();
        float height;
        float rockLine;
        float humidity;
        float weirdness;
        int temperatureBand;
        int humidityBand;
    }

    private void land(double x, double z, TerrainColumn terrain, Climate out) {
        // sampleColumn fills terrain and returns the natural height, which settlements may then
        // flatten; all biome rules use the flattened height.
        float natural = world.terrain().sampleColumn(x, z, terrain);
        out.height = world.settlements().flatten(x, z, natural);

        // Climate is read at a warped point so band edges don't follow the
        // grid.
        double wx = x + warpX.sample(x, z) * WARP_AMPLITUDE;
        double wz = z + warpZ.sample(x, z) * WARP_AMPLITUDE;
        ClimateSample sample = out.sample;
        // The terrain passed in was sampled at the unwarped point while climate is read at the
        // warped one.
        climate.sample(wx, wz, terrain, sample);
        out.humidity = sample.humidity;
        out.weirdness = spread(weirdness.sample(wx, wz));
        out.temperatureBand = temperatureBand(sample);
        // Hot columns are already dry; stretch their humidity so they span
        // all bands.
        out.humidityBand = humidityBand(out.temperatureBand == 4
            ? sample.humidity * DRY_STRETCH : sample.humidity);
        // The rock line only matters on mountain ground.
        out.rockLine = terrain.mountain > ALPINE_MOUNTAIN
            ? world.rockLine((int) Math.floor(x), (int) Math.floor(z)) : Float.NaN;
    }

    /**
     * Temperature band from 0 (polar) to 4 (hot and dry), read from summer,
     * winter and mean degrees.
     */
    static int temperatureBand(ClimateSample c) {
        // Tests run in order and the first match wins: summer 12, winter -5 passes the first two
        // and returns 2; winter 2 with mean 18 and humidity 0.3 returns 4.
        if (c.summerDegrees < TREE_LINE_SUMMER) {
            return 0;
        }
        if (c.winterDegrees < BOREAL_WINTER) {
            return 1;
        }
        if (c.winterDegrees < TEMPERATE_WINTER) {
            return 2;
        }
        return c.meanDegrees >= HOT_MEAN && c.humidity < HOT_DRY ? 4 : 3;
    }

    static int humidityBand(float humidity) {
        int band = 0;
        // Values equal to a threshold go up a band: 0.42 gives 2, 0.41 gives 1; anything below
        // 0.28, negatives included, gives 0.
        while (band < HUMIDITY_BANDS.length && humidity >= HUMIDITY_BANDS[band]) {
            band++;
        }
        return band;
    }

    private boolean isRiver(double x, double z, Climate climate, Scratch s) {
        RiverCarver carver = world.carver();
        // The negated comparison also rejects a NaN bank distance.
        if (!world.rivers().sampleRiver(carver.warpX(x, z), carver.warpZ(x, z), riverSearchCells, s.river)
                || !(s.river.bankDistance() <= RIVER_MARGIN)) {
            return false;
        }
        // River stretches lower than one block below sea level only count when their water stands
        // above the sea.
        return climate.height >= seaLevel - 1f || s.river.waterLevel > seaLevel;
    }

    private BiomeRole fixed(Climate c, TerrainColumn terrain) {
        float h = c.height - seaLevel;
        int t = c.temperatureBand;
        // Checks run in priority order, so a mushroom island or enclave wins over the ocean and
        // peak rules; mushroom fields reach one block below sea level, enclaves only from sea
        // level up.
        if (terrain.landform == LandformKind.MUSHROOM_ISLAND && terrain.landformWeight > 0.85f && h >= -1f) {
            return BiomeRole.MUSHROOM_FIELDS;
        }
        if (terrain.landform == LandformKind.ENCLAVE && terrain.landformWeight >= 1f && h >= 0f) {
            return hiddenValley(c);
        }
        if (h < -1f) {
            // Example: h = -30 is below -22, so row 0 with band 2 gives DEEP_OCEAN; h = -10 gives
            // OCEAN.
            return OCEANS[h < -DEEP_WATER ? 0 : 1][t];
        }
        if (h > 115f) {
            // Peaks: snowy in cold bands, stony in temperate, badlands in hot.
            if (t <= 2) {
                return c.weirdness < 0f ? BiomeRole.JAGGED_PEAKS : BiomeRole.FROZEN_PEAKS;
            }
            return t == 3 ? BiomeRole.STONY_PEAKS : badlands(c);
        }
        // Null hands the column to climateBiome and the neighbour vote.
        return null;
    }

    private static BiomeRole hiddenValley(Climate c) {
        return switch (c.temperatureBand) {
            case 0, 1 -> BiomeRole.MEADOW;
            case 4 -> c.humidityBand >= 2 ? BiomeRole.JUNGLE : BiomeRole.SPARSE_JUNGLE;
            default -> BiomeRole.FLOWER_FOREST;
        };
    }

    private BiomeRole climateBiome(Climate c, TerrainColumn terrain) {
        float h = c.height - seaLevel;
        int t = c.temperatureBand;
        int w = c.humidityBand;
        float coast = terrain.continentalness;

        // Rules run in priority order: shore, alpine belt, high mountain, mid mountain, plateau
        // belt, swamp, badlands, then the middle table.
        if (h < SHORE_RELIEF && coast < COASTAL_LAND) {
            if (t < 4 && (terrain.mountain > 0.30f || c.weirdness < -0.55f)) {
                return BiomeRole.STONY_SHORE;
            }
            return t == 0 ? BiomeRole.SNOWY_BEACH : t == 4 ? BiomeRole.DESERT : BiomeRole.BEACH;
        }
        BiomeRole alpine = alpineBelt(c, terrain);
        if (alpine != null) {
            return alpine;
        }
        if (terrain.mountain > 0.55f) {
            if (t >= 3) {
                return plateau(c);
            }
            // Cold high mountains split on humidity: bands 0 and 1 give snowy slopes, wetter bands
            // grove.
            return w <= 1 ? BiomeRole.SNOWY_SLOPES : BiomeRole.GROVE;
        }
        if (terrain.mountain > 0.30f) {
            BiomeRole shattered = SHATTERED[t][w];
            if (shattered != null) {
                return shattered;
            }
            // Reached only in bands 3 and 4, since rows 0 to 2 of SHATTERED have no null cells.
            return w < 4 && c.weirdness >= 0f ? BiomeRole.WINDSWEPT_SAVANNA : middle(c);
        }
        if (coast > PLATEAU_BELT) {
            return plateau(c);
        }
        if (terrain.floodplain > 0.50f && w >= 3 && t >= 1) {
            // Bands 1 and 2 get swamps, 3 and 4 mangroves; polar floodplains fall through.
            return t <= 2 ? BiomeRole.SWAMP : BiomeRole.MANGROVE_SWAMP;
        }
        if (t == 4 && coast > 0.35f) {
            return badlands(c);
        }
        return middle(c);
    }

    /**
     * The altitude belt relative to the rock line: rock, meadow, krummholz,
     * forest. Null without a rock line, in the hot band, or where the forest
     * belt leaves the choice to the other rules.
     */
    private static @Nullable BiomeRole alpineBelt(Climate c, TerrainColumn terrain) {
        int t = c.temperatureBand;
        // NaN means land found no mountain value above ALPINE_MOUNTAIN.
        if (Float.isNaN(c.rockLine) || t == 4) {
            return null;
        }
        return switch (TreelineField.belt(c.height, c.rockLine)) {
            case ROCK -> t <= 1 ? BiomeRole.SNOWY_SLOPES : BiomeRole.STONY_PEAKS;
            case MEADOW -> t == 0 ? BiomeRole.SNOWY_SLOPES : BiomeRole.MEADOW;
            case KRUMMHOLZ -> t <= 1 ? BiomeRole.GROVE : BiomeRole.WINDSWEPT_FOREST;
            case FOREST -> {
                // Near the rock line, steep mountain ground takes montane
                // forest; lower down, mountain ground takes middle biomes.
                boolean montane = c.height >= c.rockLine - TreelineField.MEADOW_BAND
                    - TreelineField.KRUMMHOLZ_BAND - MONTANE_BAND;
                yield montane ? terrain.mountain > 0.55f ? montaneForest(c) : null
                    : terrain.mountain > 0.30f ? middle(c) : null;
            }
        };
    }

    private static BiomeRole montaneForest(Climate c) {
        return switch (c.temperatureBand) {
            case 0 -> BiomeRole.SNOWY_SLOPES;
            case 1 -> BiomeRole.SNOWY_TAIGA;
            case 2 -> c.humidityBand >= 3 ? BiomeRole.OLD_GROWTH_SPRUCE_TAIGA : BiomeRole.TAIGA;
            // Only band 3 reaches this branch, since alpineBelt returns early for band 4.
            default -> plateau(c);
        };
    }

    private static BiomeRole middle(Climate c) {
        // Example: temperature band 2, humidity band 0 with weirdness 0.3 gives SUNFLOWER_PLAINS;
        // with -0.3 it gives FLOWER_FOREST.
        BiomeRole variant = c.weirdness >= 0f ? MIDDLE_VARIANT[c.temperatureBand][c.humidityBand] : null;
        return variant != null ? variant : MIDDLE[c.temperatureBand][c.humidityBand];
    }

    private static BiomeRole plateau(Climate c) {
        BiomeRole variant = c.weirdness >= 0f ? PLATEAU_VARIANT[c.temperatureBand][c.humidityBand] : null;
        return variant != null ? variant : PLATEAU[c.temperatureBand][c.humidityBand];
    }

    private static BiomeRole badlands(Climate c) {
        // Dry badlands split on weirdness; humidity band 2 is plain badlands and wetter bands
        // wooded.
        if (c.humidityBand < 2) {
            return c.weirdness < 0f ? BiomeRole.BADLANDS : BiomeRole.ERODED_BADLANDS;
        }
        return c.humidityBand < 3 ? BiomeRole.BADLANDS : BiomeRole.WOODED_BADLANDS;
    }

    /**
     * A column keeps its own biome if any of its eight neighbours agrees;
     * otherwise a strong majority of neighbours takes it over.
     */
    private BiomeRole vote(double x, double z, BiomeRole own, Scratch s) {
        int[] votes = s.votes;
        Arrays.fill(votes, 0);
        // The eight sample directions rotate by a noise angle and stretch by a noise radius, so
        // the neighbour ring changes from place to place and patches come out rounded.
        double angle = voteAngle.sample(x, z) * Math.PI;
        double radius = VOTE_RADIUS * (1.0 + VOTE_RADIUS_SWING * voteRadius.sample(x, z));
        double cos = Math.cos(angle) * radius;
        double sin = Math.sin(angle) * radius;
        for (int k = 0; k < 8; k++) {
            double nx = x + VOTE_X[k] * cos - VOTE_Z[k] * sin;
            double nz = z + VOTE_X[k] * sin + VOTE_Z[k] * cos;
            // Neighbour points snap to 4-block cells so verdicts can be cached: nx = -3.2 floors
            // to -4 and floorDiv gives cell -1.
            int verdict = verdict(Math.floorDiv((int) Math.floor(nx), 4), Math.floorDiv((int) Math.floor(nz), 4), s);
            // Negative verdicts mark fixed biomes, which cast no vote.
            if (verdict >= 0) {
                votes[verdict]++;
            }
        }
        if (votes[own.ordinal()] >= KEEP_VOTES) {
            return own;
        }
        // Own has zero votes here, so any counted role beats it, and strict > keeps the lowest
        // ordinal among tied leaders; five votes for FOREST against three for PLAINS turn the
        // column into FOREST.
        int best = own.ordinal();
        for (int r = 0; r < votes.length; r++) {
            if (votes[r] > votes[best]) {
                best = r;
            }
        }
        return votes[best] >= SWALLOW_VOTES ? ROLES[best] : own;
    }

    private int verdict(int quartX, int quartZ, Scratch s) {
        long key = SnapshotCache.key(quartX, quartZ);
        long stored = verdicts.get(key);
        if (stored != Long.MIN_VALUE) {
            // The low byte stores verdict + 1, so the fixed-biome marker -1 comes back from 0.
            return (int) (stored & 0xFF) - 1;
        }
        // Neighbours use their own buffers and their raw climate biome rather than a voted one, so
        // verdicts never recurse into vote.
        land((quartX << 2) + 2, (quartZ << 2) + 2, s.neighbourTerrain, s.neighbour);
        int verdict = fixed(s.neighbour, s.neighbourTerrain) != null
            ? -1 : climateBiome(s.neighbour, s.neighbourTerrain).ordinal();
        // PRESENT keeps the stored value distinct from the miss value even for verdict -1.
        verdicts.put(key, PRESENT | (verdict + 1));
        return verdict;
    }

    private static float spread(float belt) {
        // Example: 0.5 becomes 0.85, while 0.7 would be 1.19 and clamps to 1.
        return Math.clamp(belt * CLIMATE_GAIN, -1f, 1f);
    }

    static long pack(ColumnBiome column) {
        // Layout: surface ordinal in bits 0 to 5, cover in 6 to 9, deep dark in bit 10, cave code
        // in 11 and 12, PRESENT in bit 13 and raw height bits in the top 32, so surface ordinals
        // must stay under 64 and cover ordinals under 16.
        int cave = column.cave == null ? 0 : column.cave == BiomeRole.LUSH_CAVES ? 1 : 2;
        long low = PRESENT | column.surface.ordinal()
            | ((long) column.cover.ordinal() << 6)
            | (column.deepDark ? 1024L : 0L)
            | ((long) cave << 11);
        return ((long) Float.floatToRawIntBits(column.height) << 32) | low;
    }

    static void unpack(long packed, ColumnBiome out) {
        // Mirrors pack; cave code 2 decodes as DRIPSTONE_CAVES.
        out.height = Float.intBitsToFloat((int) (packed >>> 32));
        out.surface = ROLES[(int) (packed & 0x3F)];
        out.cover = COVERS[(int) ((packed >>> 6) & 0xF)];
        out.deepDark = (packed & 1024L) != 0;
        int cave = (int) ((packed >>> 11) & 0x3);
        out.cave = cave == 0 ? null : cave == 1 ? BiomeRole.LUSH_CAVES : BiomeRole.DRIPSTONE_CAVES;
    }

    /**
     * One instance per thread, holding separate Climate and TerrainColumn pairs for the column and
     * for neighbour verdicts; votes has one counter per role.
     */
    private static final class Scratch {
        final ColumnBiome column = new ColumnBiome();
        final Climate climate = new Climate();
        final Climate neighbour = new Climate();
        final TerrainColumn terrain = new TerrainColumn();
        final TerrainColumn neighbourTerrain = new TerrainColumn();
        final RiverSample river = new RiverSample();
        final int[] votes = new int[ROLES.length];
    }
}
