/*
 * Builds every terrain subsystem from one seed and profile, then answers the terrain-provider
 * queries by combining them. Point queries go through sampleColumn: layered terrain noise, then
 * settlement flattening, then river carving, then landform water or lava where the river left
 * none. For whole-block coordinates the result is packed into a snapshot cache so repeat queries
 * skip that work. fillArea runs the same stages in bulk for a square and writes every column into
 * the same cache. Per-thread scratch objects keep concurrent point queries and fills from writing
 * into one shared buffer, while settlement, zone and underground lookups are handed straight to
 * their owners.
 */
package com.brarora.atlas.worldgen;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.ChunkZones;
import com.brarora.atlas.api.IAtlasTerrainProvider;
import com.brarora.atlas.api.SettlementSite;
import com.brarora.atlas.api.UndergroundSpace;
import com.brarora.atlas.worldgen.cache.SnapshotCache;
import com.brarora.atlas.worldgen.cave.CaveEngine;
import com.brarora.atlas.worldgen.cave.UndergroundSpaceQuery;
import com.brarora.atlas.worldgen.climate.ClimateSample;
import com.brarora.atlas.worldgen.climate.MacroClimate;
import com.brarora.atlas.worldgen.climate.SeasonalSwing;
import com.brarora.atlas.worldgen.climate.TreelineField;
import com.brarora.atlas.worldgen.river.CarvedColumn;
import com.brarora.atlas.worldgen.river.RiverCarver;
import com.brarora.atlas.worldgen.river.WatershedEngine;
import com.brarora.atlas.worldgen.river.WatershedSettings;
import com.brarora.atlas.worldgen.settlement.SettlementZoneFinder;
import com.brarora.atlas.worldgen.settlement.StrategicSiteFinder;
import com.brarora.atlas.worldgen.settlement.ZoneMetadataStorage;
import com.brarora.atlas.worldgen.surface.CoverField;
import com.brarora.atlas.worldgen.surface.GroundOverride;
import com.brarora.atlas.worldgen.surface.RockPalette;
import com.brarora.atlas.worldgen.surface.SurfaceNoise;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;
import com.brarora.atlas.worldgen.terrain.TerrainColumn;
import com.brarora.atlas.worldgen.terrain.TerrainProfile;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public final class AtlasWorld implements IAtlasTerrainProvider {

    private final long seed;
    private final LayeredTerrainNoise terrain;
    private final WatershedEngine rivers;
    private final RiverCarver carver;
    private final SettlementZoneFinder settlements;
    private final ZoneMetadataStorage zones;
    private final StrategicSiteFinder strategic;
    private final UndergroundSpaceQuery underground;
    private final SurfaceNoise surface;
    private final CoverField covers;
    private final MacroClimate climate;
    private final CaveEngine caves;
    private final RockPalette rocks;
    private final float seaLevel;

    /**
     * Each thread reuses its own output objects, so a column read through one of these stays valid
     * only until that thread's next query overwrites it.
     */
    private final ThreadLocal<CarvedColumn> columns = ThreadLocal.withInitial(CarvedColumn::new);
    private final ThreadLocal<ClimateQuery> climateQueries = ThreadLocal.withInitial(ClimateQuery::new);
    private final ThreadLocal<TerrainColumn> terrainColumns = ThreadLocal.withInitial(TerrainColumn::new);

    /**
     * Default scratch for the fillArea overloads that take no caller arrays; pools and holds
     * always come from here, which caps a fill at 1024 columns (size 32), while the 18x18 chunk
     * window needs 324.
     */
    private final ThreadLocal<float[]> poolScratch = ThreadLocal.withInitial(() -> new float[1024]);
    private final ThreadLocal<float[]> lavaScratch = ThreadLocal.withInitial(() -> new float[1024]);
    private final ThreadLocal<float[]> holdScratch = ThreadLocal.withInitial(() -> new float[1024]);
    private final ThreadLocal<GroundOverride[]> groundScratch =
            ThreadLocal.withInitial(() -> new GroundOverride[1024]);
    /**
     * Holds packed surface and fluid per whole-block column; both sampleColumn and fillArea write
     * it, so a bulk fill makes later point queries for those blocks a cache hit.
     */
    private final SnapshotCache snapshot = new SnapshotCache(18);

    /**
     * Target cliff value inside mountain ranges, moved by RANGE_CLIFF_SWING for each 0.6 the noise
     * cliff value sits away from 2.2 (see fillSurfaceLines).
     */
    static final float RANGE_CLIFF = 1f;
    static final float RANGE_CLIFF_SWING = 0.3f;

    /**
     * Mountain-mask band for range rock: no effect at or below 0.05, full at 0.3 and above,
     * smoothstep in between.
     */
    private static final float RANGE_ROCK_FROM = 0.05f;
    private static final float RANGE_ROCK_TO = 0.3f;

    /**
     * Climate shift of rock and snow lines: zero at 10 sea-level degrees, 3.2 blocks per degree,
     * clamped to 55 down and 45 up; 20 degrees gives +32, 40 degrees gives 96 clamped to 45, -10
     * degrees gives -64 clamped to -55.
     */
    private static final float LINE_NEUTRAL_DEGREES = 10f;
    private static final float LINE_BLOCKS_PER_DEGREE = 3.2f;
    private static final float LINE_SHIFT_DOWN = 55f;
    private static final float LINE_SHIFT_UP = 45f;
    /**
     * The rock line moves by only 80% of the shift the snow line gets.
     */
    private static final float ROCK_SHARE = 0.80f;

    /**
     * Offsets that let one packed float also say which fluid it holds; lava at 40 packs as 1064,
     * still water at 62 packs as 4158.
     */
    private static final float LAVA_MARK = 1024f;
    private static final float STILL_MARK = 4096f;

    public AtlasWorld(long seed) {
        this(seed, TerrainProfile.defaults(), WatershedSettings.defaults(), SeasonalSwing.fromCore());
    }

    public AtlasWorld(long seed, TerrainProfile profile, WatershedSettings watershed) {
        this(seed, profile, watershed, SeasonalSwing.fromCore());
    }

    /**
     * Engines are built in dependency order: rivers from terrain, settlements and strategic sites
     * from both, zones from the two finders. The strategic finder, caves and underground query get
     * callbacks into this object that read carver, settlements, columns and seaLevel, so such a
     * callback running before those fields are assigned would see null or zero.
     */
    public AtlasWorld(long seed, TerrainProfile profile, WatershedSettings watershed, SeasonalSwing seasons) {
        this.seed = seed;
        // The third argument is half the watershed's maxCachedTiles but never below 24, so 100
        // gives 50 and 30 gives 24.
        this.terrain = new LayeredTerrainNoise(seed, Objects.requireNonNull(profile, "profile"),
                Math.max(24, Objects.requireNonNull(watershed, "watershed").maxCachedTiles() / 2));
        this.rivers = new WatershedEngine(terrain, Objects.requireNonNull(watershed, "watershed"));
        this.carver = new RiverCarver(rivers);
        this.settlements = new SettlementZoneFinder(terrain, rivers);
        this.strategic = new StrategicSiteFinder(terrain, rivers, this::surfaceAt);
        this.zones = new ZoneMetadataStorage(settlements, strategic);
        this.surface = new SurfaceNoise(seed);
        this.covers = new CoverField(seed);
        this.climate = new MacroClimate(terrain, Objects.requireNonNull(seasons, "seasons"));
        this.caves = new CaveEngine(seed, profile.seaLevel(), this::dryGround);
        this.underground = new UndergroundSpaceQuery(caves, this::surfaceAt);
        this.rocks = new RockPalette(seed, profile.seaLevel());
        this.seaLevel = profile.seaLevel();
    }

    public long seed() {
        return seed;
    }

    public LayeredTerrainNoise terrain() {
        return terrain;
    }

    public WatershedEngine rivers() {
        return rivers;
    }

    public RiverCarver carver() {
        return carver;
    }

    public SettlementZoneFinder settlements() {
        return settlements;
    }

    public ZoneMetadataStorage zones() {
        return zones;
    }

    public StrategicSiteFinder strategicSites() {
        return strategic;
    }

    public UndergroundSpaceQuery undergroundSpaces() {
        return underground;
    }

    /**
     * Callback for the strategic finder and underground query; it uses the thread's shared column
     * object, so that column holds this point's data afterwards.
     */
    private float surfaceAt(double x, double z) {
        CarvedColumn column = columns.get();
        sampleColumn(x, z, column);
        return column.surface;
    }

    public SurfaceNoise surfaceNoise() {
        return surface;
    }

    public CoverField coverField() {
        return covers;
    }

    /**
     * Callback for caves: yields the surface only for land with no water or lava, at or above sea
     * level and outside any settlement site; every other column gives NaN.
     */
    private float dryGround(int x, int z) {
        CarvedColumn column = columns.get();
        sampleColumn(x, z, column);
        if (column.hasWater() || column.hasLava() || column.surface < seaLevel
                || settlements.siteAt(x, z) != null) {
            return Float.NaN;
        }
        return column.surface;
    }

    public CaveEngine caves() {
        return caves;
    }

    public RockPalette rocks() {
        return rocks;
    }

    public MacroClimate climate() {
        return climate;
    }

    /**
     * Sums a clamped climate shift and the slope-aspect shift; the local named climate hides the
     * field of the same name.
     */
    public float lineShift(double x, double z) {
        float degrees = terrain.belts().seaLevelDegrees(x, z);
        float climate = Math.clamp(
                (degrees - LINE_NEUTRAL_DEGREES) * LINE_BLOCKS_PER_DEGREE, -LINE_SHIFT_DOWN, LINE_SHIFT_UP);
        return climate + aspectShift(x, z);
    }

    /**
     * Low mountain-mask ground gets no aspect shift; otherwise the slope direction comes from two
     * base heights sampled ASPECT_STEP either side along z.
     */
    public float aspectShift(double x, double z) {
        if (terrain.mountainMask(x, z) < TreelineField.ASPECT_MOUNTAIN) {
            return 0f;
        }
        return TreelineField.aspectShift(
                TreelineField.northness(
                        terrain.baseHeight(x, z + TreelineField.ASPECT_STEP),
                        terrain.baseHeight(x, z - TreelineField.ASPECT_STEP)));
    }

    /**
     * Point versions of the lines that fillSurfaceLines interpolates per chunk; the rock line gets
     * the same 80% share of the shift.
     */
    public float rockLine(int x, int z) {
        return surface.rockLine(x, z) + lineShift(x, z) * ROCK_SHARE;
    }

    public float snowLine(int x, int z) {
        return surface.snowLine(x, z) + lineShift(x, z);
    }

    /**
     * Fills 256 entries per array in order i = localZ*16 + localX. Line shift and range weight are
     * sampled only at four corners, the far ones at +16 so adjacent chunks share edge values, and
     * interpolated bilinearly, which costs eight samples instead of 512.
     */
    public void fillSurfaceLines(int chunkX, int chunkZ, float[] rocks, float[] snows, float[] cliffs) {
        surface.fillChunk(chunkX, chunkZ, rocks, snows, cliffs);
        int x0 = chunkX << 4;
        int z0 = chunkZ << 4;
        float s00 = lineShift(x0, z0);
        float s10 = lineShift(x0 + 16, z0);
        float s01 = lineShift(x0, z0 + 16);
        float s11 = lineShift(x0 + 16, z0 + 16);
        float r00 = rangeRock(x0, z0);
        float r10 = rangeRock(x0 + 16, z0);
        float r01 = rangeRock(x0, z0 + 16);
        float r11 = rangeRock(x0 + 16, z0 + 16);
        // When no corner is in a range the cliff blend is skipped; with non-negative interpolation
        // weights the range weight would be zero everywhere anyway.
        boolean ranges = r00 > 0f || r10 > 0f || r01 > 0f || r11 > 0f;
        for (int i = 0; i < 256; i++) {
            float u = (i & 15) / 16f;
            float v = (i >> 4) / 16f;
            // Bilinear blend: i = 72 gives u = 0.5, v = 0.25, so shift = 0.375*s00 + 0.375*s10 +
            // 0.125*s01 + 0.125*s11.
            float shift = (s00 * (1f - u) + s10 * u) * (1f - v) + (s01 * (1f - u) + s11 * u) * v;
            rocks[i] += shift * ROCK_SHARE;
            snows[i] += shift;
            if (ranges) {
                float range = (r00 * (1f - u) + r10 * u) * (1f - v) + (r01 * (1f - u) + r11 * u) * v;
                // Cliffs 2.8 gives swing 1 and target 1.3; with range 0.5 the cliff becomes 2.8 +
                // (1.3 - 2.8) * 0.5 = 2.05, and full range replaces it outright.
                float swing = (cliffs[i] - 2.2f) / 0.6f;
                float mountain = RANGE_CLIFF + RANGE_CLIFF_SWING * swing;
                cliffs[i] += (mountain - cliffs[i]) * range;
            }
        }
    }

    /**
     * Smoothstep over the mask band: mask 0.175 gives t = 0.5 and a weight of 0.5.
     */
    private float rangeRock(double x, double z) {
        float mask = terrain.mountainMask(x, z);
        if (mask <= RANGE_ROCK_FROM) {
            return 0f;
        }
        float t = Math.min(1f, (mask - RANGE_ROCK_FROM) / (RANGE_ROCK_TO - RANGE_ROCK_FROM));
        return t * t * (3f - 2f * t);
    }

    /**
     * Only whole-block coordinates use the snapshot cache, and get returns Long.MIN_VALUE on a
     * miss; fractional points such as 3.5 cast to 3, fail the equality test and are always
     * computed in full and never cached.
     */
    public void sampleColumn(double x, double z, CarvedColumn out) {
        int blockX = (int) x;
        int blockZ = (int) z;
        boolean block = blockX == x && blockZ == z;
        if (block) {
            long packed = snapshot.get(SnapshotCache.key(blockX, blockZ));
            if (packed != Long.MIN_VALUE) {
                out.surface = Float.intBitsToFloat((int) (packed >>> 32));
                // Still water is checked first because its marker is the larger: 4158 is at least
                // 3072, so subtract 4096 to get 62, which is below 512 and so water; 1064 is below
                // 3072 but at least 512, so lava at 40. A NaN fluid fails both tests and decodes
                // as NaN water and NaN lava.
                float fluid = Float.intBitsToFloat((int) packed);
                // Decode the markers added by pack: still water sits above 3072, lava above 512.
                out.still = fluid >= 3072f;
                if (out.still) {
                    fluid -= STILL_MARK;
                }
                boolean lava = fluid >= 512f;
                out.waterLevel = lava ? Float.NaN : fluid;
                out.lavaLevel = lava ? fluid - LAVA_MARK : Float.NaN;
                return;
            }
        }
        // The terrain column is per-thread scratch whose landform hold, water and lava feed the
        // carve and fallbacks below.
        TerrainColumn layers = terrainColumns.get();
        float natural = terrain.sampleColumn(x, z, layers);
        carver.carveColumn(x, z, settlements.flatten(x, z, natural), layers.landformHold, out);
        // Landform water fills in only where carving left none, and landform lava only where
        // neither exists, so a column never carries both fluids.
        out.lavaLevel = Float.NaN;
        if (Float.isNaN(out.waterLevel)) {
            out.waterLevel = layers.landformWater;
            if (Float.isNaN(out.waterLevel)) {
                out.lavaLevel = layers.landformLava;
            }
        }
        if (block) {
            snapshot.put(SnapshotCache.key(blockX, blockZ),
                    pack(out.surface, out.waterLevel, out.lavaLevel, out.still));
        }
    }

    /**
     * Both arrays need 256 entries, in order index = localZ*16 + localX.
     */
    public void fillChunk(int chunkX, int chunkZ, float[] heights, float[] waterLevels) {
        fillArea(chunkX << 4, chunkZ << 4, 16, heights, waterLevels, null);
    }

    /**
     * These overloads pass null for optional outputs and per-thread scratch for lava and ground; a
     * caller that needs lava or ground results must pass its own arrays, because the scratch is
     * overwritten by the thread's next fill.
     */
    public void fillArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
            float @Nullable [] edges) {
        fillArea(originX, originZ, size, heights, waterLevels, edges, null);
    }

    public void fillArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
            float @Nullable [] edges, float @Nullable [] flows) {
        fillArea(originX, originZ, size, heights, waterLevels, edges, flows,
                lavaScratch.get(), groundScratch.get());
    }

    public void fillArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
            float @Nullable [] edges, float @Nullable [] flows,
            float[] lava, GroundOverride[] ground) {
        fillArea(originX, originZ, size, heights, waterLevels, edges, flows, lava, ground, null);
    }

    public void fillArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
            float @Nullable [] edges, float @Nullable [] flows,
            float[] lava, GroundOverride[] ground, float @Nullable [] channels) {
        fillArea(originX, originZ, size, heights, waterLevels, edges, flows, lava, ground, channels, null);
    }

    public void fillArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
            float @Nullable [] edges, float @Nullable [] flows,
            float[] lava, GroundOverride[] ground, float @Nullable [] channels,
            float @Nullable [] bends) {
        fillArea(originX, originZ, size, heights, waterLevels, edges, flows, lava, ground, channels, bends, null);
    }

    public void fillArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
            float @Nullable [] edges, float @Nullable [] flows,
            float[] lava, GroundOverride[] ground, float @Nullable [] channels,
            float @Nullable [] bends, float @Nullable [] shores) {
        fillArea(originX, originZ, size, heights, waterLevels, edges, flows, lava, ground, channels, bends, shores,
                null, null, null);
    }

    /**
     * Fills size*size columns in row-major order, index = dz*size + dx, with the same stages as
     * sampleColumn: noise heights with pool, lava, hold and ground layers, settlement flattening,
     * then river carving. Pool water fills gaps and any water clears lava. Every column is then
     * cached so point queries return these values.
     */
    public void fillArea(int originX, int originZ, int size, float[] heights, float[] waterLevels,
            float @Nullable [] edges, float @Nullable [] flows,
            float[] lava, GroundOverride[] ground, float @Nullable [] channels,
            float @Nullable [] bends, float @Nullable [] shores,
            float @Nullable [] ranges, float @Nullable [] flutes,
            float @Nullable [] faces) {
        float[] pools = poolScratch.get();
        float[] holds = holdScratch.get();
        terrain.fillHeights(heights, pools, lava, holds, ground, ranges, flutes, faces,
                0, originX, originZ, size, size, 1.0);
        settlements.flattenArea(originX, originZ, size, heights);
        carver.carveArea(originX, originZ, size, heights, waterLevels, edges, flows, holds, channels, bends, shores);
        int area = size * size;
        for (int i = 0; i < area; i++) {
            if (Float.isNaN(waterLevels[i])) {
                waterLevels[i] = pools[i];
            }
            if (!Float.isNaN(waterLevels[i])) {
                lava[i] = Float.NaN;
            }
            // Still water is known only when channels is supplied; without it each column is
            // cached as not still.
            boolean still = channels != null && RiverCarver.isStill(channels[i]);
            snapshot.put(SnapshotCache.key(originX + i % size, originZ + i / size),
                    pack(heights[i], waterLevels[i], lava[i], still));
        }
    }

    /**
     * Starting one block before the chunk with width 18 adds a one-column border on each side,
     * which ChunkWindow.index offsets by one; sea level is copied so the window's standing heights
     * can be floored at it.
     */
    public void fillWindow(int chunkX, int chunkZ, ChunkWindow out) {
        fillArea((chunkX << 4) - 1, (chunkZ << 4) - 1, ChunkWindow.SIZE, out.heights, out.water,
                out.edges, out.flows, out.lava, out.ground, out.channels, out.bends, out.shores,
                out.ranges, out.flutes, out.faces);
        out.seaLevel = seaLevel;
    }

    // Packs the surface into the high 32 bits and a single fluid level into the low 32 bits;
    // lava and still water are told apart by offsetting the level with a marker.
    private static long pack(float surface, float waterLevel, float lavaLevel, boolean still) {
        // Lava is stored only when water is NaN, so water takes precedence; raw bits keep a NaN
        // fluid intact through the round trip.
        float fluid = Float.isNaN(waterLevel) && !Float.isNaN(lavaLevel)
                ? lavaLevel + LAVA_MARK
                : (still ? waterLevel + STILL_MARK : waterLevel);
        return ((long) Float.floatToRawIntBits(surface) << 32) | (Float.floatToRawIntBits(fluid) & 0xFFFFFFFFL);
    }


    /**
     * Floors rather than truncates, so a surface of -0.5 reports -1.
     */
    @Override
    public int getSurfaceHeight(int blockX, int blockZ) {
        CarvedColumn column = columns.get();
        sampleColumn(blockX, blockZ, column);
        return (int) Math.floor(column.surface);
    }

    @Override
    public AtlasZoneTag getZoneTag(int blockX, int blockZ) {
        return zones.zoneAt(blockX, blockZ);
    }

    /**
     * Water in the column or ground below sea level counts; lava alone does not.
     */
    @Override
    public boolean isAquatic(int blockX, int blockZ) {
        CarvedColumn column = columns.get();
        sampleColumn(blockX, blockZ, column);
        return column.hasWater() || column.surface < seaLevel;
    }

    @Override
    public float getRiverWaterLevel(int blockX, int blockZ) {
        CarvedColumn column = columns.get();
        sampleColumn(blockX, blockZ, column);
        return column.waterLevel;
    }

    /**
     * Climate reads the natural terrain column, skipping the cache, settlement flattening and
     * river carving, so those never change temperature or humidity.
     */
    @Override
    public float getMeanTemperature(int blockX, int blockZ) {
        ClimateQuery query = climateQueries.get();
        terrain.sampleColumn(blockX, blockZ, query.terrain);
        climate.sample(blockX, blockZ, query.terrain, query.climate);
        return query.climate.meanDegrees;
    }

    @Override
    public float getHumidity(int blockX, int blockZ) {
        ClimateQuery query = climateQueries.get();
        terrain.sampleColumn(blockX, blockZ, query.terrain);
        climate.sample(blockX, blockZ, query.terrain, query.climate);
        return query.climate.humidity;
    }

    /**
     * Per-thread pair of terrain and climate outputs reused by both climate queries.
     */
    private static final class ClimateQuery {
        final TerrainColumn terrain = new TerrainColumn();
        final ClimateSample climate = new ClimateSample();
    }

    @Override
    public @Nullable SettlementSite getSiteAt(int blockX, int blockZ) {
        return zones.siteAt(blockX, blockZ);
    }

    @Override
    public ChunkZones getChunkZones(int chunkX, int chunkZ) {
        return zones.chunk(chunkX, chunkZ);
    }

    @Override
    public List<SettlementSite> getSitesWithin(int minX, int minZ, int maxX, int maxZ) {
        return zones.sitesWithin(minX, minZ, maxX, maxZ);
    }

    @Override
    public Optional<SettlementSite> findNearestSite(int blockX, int blockZ, AtlasZoneTag tag, int maxDistance) {
        return zones.nearestSite(blockX, blockZ, tag, maxDistance);
    }


    @Override
    public @Nullable UndergroundSpace getUndergroundSpaceAt(int blockX, int blockY, int blockZ) {
        return underground.spaceAt(blockX, blockY, blockZ);
    }

    @Override
    public List<UndergroundSpace> getUndergroundSpacesWithin(int minX, int minZ, int maxX, int maxZ) {
        return underground.within(minX, minZ, maxX, maxZ);
    }

    @Override
    public Optional<UndergroundSpace> findNearestUndergroundSpace(int blockX, int blockZ, AtlasZoneTag tag,
            int maxDistance) {
        return underground.nearest(blockX, blockZ, tag, maxDistance);
    }
}
