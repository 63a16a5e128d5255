package com.brarora.atlas.worldgen.settlement;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.SettlementSite;
import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.landform.LandformKind;
import com.brarora.atlas.worldgen.river.RiverSample;
import com.brarora.atlas.worldgen.river.WatershedEngine;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;
import com.brarora.atlas.worldgen.terrain.TerrainColumn;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Levels the ground beneath {@link AtlasZoneTag settled ground}.
 * <p>Each {@link #GRID}-block cell hashes to at most one settlement, so
 * {@link #siteAt} and {@link #zoneAt} need no stored world data and stay
 * stable across restarts. A settlement is a rounded strip around an oriented
 * axis whose plateau height is measured from the unmodified surface.
 * <p>Influence is full inside the core and eases out across a blend band whose
 * fully levelled part is widened by edge noise.
 */
public final class SettlementZoneFinder
{
    /** One settlement slot per {@code GRID×GRID} blocks. */
    public static final int GRID = 1024;

    /** Salt for the per-cell hash. */
    private static final long SALT = 0x5E771E00L;
    /**
     * Sample steps per half-axis across the footprint; along a strip the count is doubled.
     */
    private static final int SURVEY_STEPS = 6;
    /**
     * Share of footprint samples that must stand more than one block above sea level.
     */
    private static final double MIN_LAND_SHARE = 0.90;
    /** Candidates are rejected where nearby river water stands this far above their highest ground. */
    private static final double MAX_RIVER_LIFT = 4.0;
    /** Candidate placements tried per cell; the one with the smallest spread wins. */
    private static final int CANDIDATES_PER_CELL = 12;
    /** Multiple of {@code maxRelief} that the full height range of a footprint may not exceed. */
    private static final float HARD_RELIEF_FACTOR = 1.75f;
    /** Fraction of the blend width by which the ring ground may depart from the target height. */
    private static final double MAX_RING_DEPARTURE = 0.30;
    private static final int RING_BEARINGS = 16;
    /** Outer ring depths, in blend widths. */
    private static final double[] RING_DEPTHS = {0.5, 0.9};
    /** Largest fraction of the blend band the noisy edge keeps at full strength. */
    private static final double EDGE_REACH = 0.6;
    /** Boundary-noise wavelength. */
    private static final double EDGE_SCALE = 150.0;
    /** Blend width at which the edge noise is sampled at its base scale. */
    private static final double EDGE_BLEND = 96.0;
    private static final int SALT_EDGE = 0x5E771E01;
    private static final int CACHE_SLOTS = 256;

    private static final AtlasZoneTag[] TAGS = AtlasZoneTag.values();

    /** Sentinel stored in the shared map for cells without a site. */
    private static final SettlementSite NO_SITE = new SettlementSite(
        AtlasZoneTag.WILDERNESS, 0, 0, 1, 0, 0, 0, 0, 0f);

    private final LayeredTerrainNoise terrain;
    private final WatershedEngine rivers;
    private final float seaLevel;
    private final long seed;
    private final FastNoiseLite edge;
    /**
     * Each thread gets its own Survey, because its scratch buffers, column, river sample and
     * spread are mutable.
     */
    private final ThreadLocal<Survey> surveys = ThreadLocal.withInitial(Survey::new);
    /**
     * ConcurrentHashMap rejects null values, so cells without a site are stored as NO_SITE.
     */
    private final Map<Long, SettlementSite> surveyed = new ConcurrentHashMap<>();

    /**
     * @param terrain the surface the settlements are laid out on
     * @param rivers rivers whose water levels shelves must clear
     */
    public SettlementZoneFinder(LayeredTerrainNoise terrain, WatershedEngine rivers)
    {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.rivers = Objects.requireNonNull(rivers, "rivers");
        this.seaLevel = terrain.profile().seaLevel();
        this.seed = terrain.worldSeed();
        this.edge = new FastNoiseLite(NoiseSettings.simplex(
            LayeredTerrainNoise.layerSeed(seed, SALT_EDGE), 1.0 / EDGE_SCALE)
            .withFractal(NoiseSettings.FractalType.FBM, 2));
    }

    /** Survey footprint and surface criteria for one levelled tag. */
    record ZoneSpec(
        double radius,
        double halfLength,
        double blend,
        double maxRelief,
        double maxMountain)
    {
    }

    /** Survey footprint for a levelled tag; throws for tags that are not levelled. */
    static ZoneSpec spec(AtlasZoneTag tag)
    {
        return switch (tag)
        {
            // Reach is halfLength + radius + blend. For METROPOLIS that is 352, so centres jitter
            // by up to 512 - 352 = 160.
            case METROPOLIS -> new ZoneSpec(256, 0, 96, 10, 0.15);
            case SUBURBAN -> new ZoneSpec(192, 0, 96, 8, 0.20);
            // halfLength 0 gives a disc; only the corridor is stretched into a strip.
            case HIGHWAY_CORRIDOR -> new ZoneSpec(20, 300, 56, 8, 0.15);
            case RURAL_OUTPOST -> new ZoneSpec(48, 0, 48, 6, 0.25);
            case MILITARY_FACILITY -> new ZoneSpec(96, 0, 72, 12, 1.0);
            case WILDERNESS, MOUNTAIN_PASS, DAM_RESERVOIR, HARBOR_INLET, CANYON_ENCLAVE,
                UNDERGROUND_BUNKER, SUBWAY_CORRIDOR, MILITARY_SHELTER ->
                throw new IllegalArgumentException(tag + " is not a levelled site");
        };
    }

    /** The settlement owning the given grid cell, or {@code null} if it has none. */
    public @Nullable SettlementSite siteInCell(int cellX, int cellZ)
    {
        return surveys.get().site(cellX, cellZ);
    }

    /** The settlement containing the column with the nearest axis, or {@code null}. */
    public @Nullable SettlementSite siteAt(double x, double z)
    {
        Survey survey = surveys.get();
        // floor comes before floorDiv so negative coordinates fall into the lower cell, for
        // example x = -0.5 lands in cell -1.
        int cellX = Math.floorDiv((int)Math.floor(x), GRID);
        int cellZ = Math.floorDiv((int)Math.floor(z), GRID);
        SettlementSite best = null;
        double bestDistance = Double.POSITIVE_INFINITY;

        // With these specs every reach is at most GRID/2. The jitter therefore keeps each
        // footprint and its blend band inside its own cell.
        for (int dz = -1; dz <= 1; dz++)
        {
            for (int dx = -1; dx <= 1; dx++)
            {
                SettlementSite site = survey.site(cellX + dx, cellZ + dz);
                if (site == null || !site.contains(x, z))
                {
                    continue;
                }
                // Where footprints overlap, the site whose axis is nearest wins.
                double distance = site.axisDistance(x, z);
                if (distance < bestDistance)
                {
                    best = site;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    public AtlasZoneTag zoneAt(double x, double z)
    {
        SettlementSite site = siteAt(x, z);
        return site == null ? AtlasZoneTag.WILDERNESS : site.tag();
    }

    public float flatten(double x, double z, float height)
    {
        Survey survey = surveys.get();
        int cellX = Math.floorDiv((int)Math.floor(x), GRID);
        int cellZ = Math.floorDiv((int)Math.floor(z), GRID);
        double h = height;

        for (int dz = -1; dz <= 1; dz++)
        {
            for (int dx = -1; dx <= 1; dx++)
            {
                SettlementSite site = survey.site(cellX + dx, cellZ + dz);
                if (site == null)
                {
                    continue;
                }
                double influence = influence(site, x, z);
                if (influence > 0)
                {
                    // Each site pulls the running height toward its target, applied in scan order.
                    // An influence of 1 sets the height to the target exactly.
                    h += (site.targetHeight() - h) * influence;
                }
            }
        }
        return (float)h;
    }

    /**
     * Plateau strength at one column: one inside the core and within the
     * noisy edge band, easing to zero across the rest of the blend.
     */
    double influence(SettlementSite site, double x, double z)
    {
        double beyond = site.axisDistance(x, z) - site.radius();
        if (beyond <= 0)
        {
            return 1.0;
        }
        double blend = site.blend();
        if (beyond >= blend)
        {
            return 0.0;
        }
        // A blend of 96 samples the noise at a 150-block wavelength; a blend of 48 doubles the
        // frequency. For noise in [-1, 1], level falls within [0, 0.6 * blend].
        double scale = EDGE_BLEND / blend;
        double level = EDGE_REACH * blend
            * (0.5 + 0.5 * edge.sample(x * scale, z * scale));

        if (beyond <= level)
        {
            return 1.0;
        }
        double t = 1.0 - (beyond - level) / (blend - level);
        // Smoothstep from 1 at the noisy edge to 0 at the outer blend limit. Example: blend 96,
        // level 30 and beyond 63 give t = 0.5, so the influence is 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Levels one chunk: {@code heights} is {@code 16×16}, indexed {@code x + z * 16}. */
    public void flattenChunk(int chunkX, int chunkZ, float[] heights)
    {
        flattenArea(chunkX << 4, chunkZ << 4, 16, heights);
    }

    /** Levels an arbitrary square patch: {@code heights} is indexed {@code x + z * size}. */
    public void flattenArea(int originX, int originZ, int size, float[] heights)
    {
        int area = size * size;
        // Throws when heights holds fewer than size * size entries.
        Objects.checkFromIndexSize(0, area, heights.length);
        for (int i = 0; i < area; i++)
        {
            heights[i] = flatten(originX + i % size, originZ + i / size,
                heights[i]);
        }
    }

    /** Per-thread two-way memo and scratch buffers. */
    private final class Survey
    {
        private final long[] keys = new long[CACHE_SLOTS];
        private final boolean[] known = new boolean[CACHE_SLOTS];
        private final boolean[] newer = new boolean[CACHE_SLOTS / 2];
        private final SettlementSite[] sites = new SettlementSite[CACHE_SLOTS];
        private final TerrainColumn column = new TerrainColumn();
        private final RiverSample river = new RiverSample();
        private float[] heights = new float[0];
        /** Interdecile height spread of the last accepted candidate. */
        private float spread;

        @Nullable SettlementSite site(int cellX, int cellZ)
        {
            long key = ((long)cellX << 32) ^ (cellZ & 0xFFFFFFFFL);
            // Masking with CACHE_SLOTS - 2 clears bit 0, picking an even slot. Each key may live
            // in that slot or the next, giving 128 two-way sets.
            int pair = (int)(mix(key) & (CACHE_SLOTS - 2));

            for (int slot = pair; slot <= pair + 1; slot++)
            {
                if (known[slot] && keys[slot] == key)
                {
                    return sites[slot];
                }
            }
            // Evicts whichever slot of the pair was written less recently, then records which one
            // is now newer.
            int victim = pair + (newer[pair >> 1] ? 0 : 1);
            newer[pair >> 1] = victim == pair + 1;

            // Surveys are shared across threads so each cell is surveyed about
            // once; cells without a site are stored as a shared sentinel.
            SettlementSite shared = surveyed.get(key);
            if (shared == null)
            {
                SettlementSite found = survey(cellX, cellZ);
                // If another thread stored first, its value is adopted, so every thread sees the
                // same site for a key.
                shared = surveyed.putIfAbsent(key, found == null ? NO_SITE : found);
                if (shared == null)
                {
                    shared = found == null ? NO_SITE : found;
                }
            }

            SettlementSite site = shared == NO_SITE ? null : shared;
            // Misses are cached too.
            keys[victim] = key;
            known[victim] = true;
            sites[victim] = site;
            return site;
        }

        private @Nullable SettlementSite survey(int cellX, int cellZ)
        {
            // The hash depends only on seed, salt and cell, so a cell rolls the same tag and
            // candidates on every run.
            long h = mix(seed ^ SALT ^ cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL);
            AtlasZoneTag tag = pick(unit(h));
            if (tag == AtlasZoneTag.WILDERNESS)
            {
                return null;
            }
            ZoneSpec spec = spec(tag);
            double reach = spec.halfLength() + spec.radius() + spec.blend();
            double jitter = Math.max(0, GRID / 2.0 - reach);

            SettlementSite best = null;
            float bestSpread = Float.POSITIVE_INFINITY;
            for (int attempt = 0; attempt < CANDIDATES_PER_CELL; attempt++)
            {
                // Each attempt gets its own stream; offsets +1, +2 and +3 feed X, Z and the angle.
                long a = mix(h + 16L * (attempt + 1));
                double centerX = cellX * (double)GRID + GRID / 2.0
                    + (unit(mix(a + 1)) * 2 - 1) * jitter;
                double centerZ = cellZ * (double)GRID + GRID / 2.0
                    + (unit(mix(a + 2)) * 2 - 1) * jitter;
                // Half a turn is enough, because a strip is symmetric about its centre.
                double angle = unit(mix(a + 3)) * Math.PI;

                SettlementSite site = evaluate(tag, spec, centerX, centerZ,
                    Math.cos(angle), Math.sin(angle));
                // Keep the candidate with the smallest height spread.
                if (site != null && spread < bestSpread)
                {
                    best = site;
                    bestSpread = spread;
                }
            }
            return best;
        }

        private @Nullable SettlementSite evaluate(
            AtlasZoneTag tag, ZoneSpec spec, double centerX, double centerZ, double dirX, double dirZ)
        {
            int alongSteps = spec.halfLength() > 0 ? SURVEY_STEPS * 2 : SURVEY_STEPS;
            double alongSpacing = (spec.halfLength() + spec.radius()) / alongSteps;
            double acrossSpacing = spec.radius() / SURVEY_STEPS;
            // For a disc this is 13 × 13 = 169 samples; for a strip it is 25 × 13 = 325. The
            // buffer only ever grows.
            int capacity = (2 * alongSteps + 1) * (2 * SURVEY_STEPS + 1);
            if (heights.length < capacity)
            {
                heights = new float[capacity];
            }

            int count = 0;
            int land = 0;
            float lowest = Float.POSITIVE_INFINITY;
            float highest = Float.NEGATIVE_INFINITY;
            double mountain = 0.0;
            float riverLevel = Float.NEGATIVE_INFINITY;
            // For METROPOLIS the spacing is 256/6 ≈ 42.7, so rivers within about 32 blocks of a
            // bank are counted.
            double riverReach = Math.max(alongSpacing, acrossSpacing) * 0.75;

            for (int a = -alongSteps; a <= alongSteps; a++)
            {
                for (int c = -SURVEY_STEPS; c <= SURVEY_STEPS; c++)
                {
                    double along = a * alongSpacing;
                    double across = c * acrossSpacing;
                    double x = centerX + along * dirX - across * dirZ;
                    double z = centerZ + along * dirZ + across * dirX;

                    double axis = Math.abs(along) - spec.halfLength();
                    // Distance from the axis segment must stay within the radius. The tolerance
                    // keeps samples that lie exactly on the rim despite rounding.
                    if (Math.hypot(Math.max(axis, 0.0), across) > spec.radius() + 1e-9)
                    {
                        continue;
                    }

                    float height = terrain.sampleColumn(x, z, column);
                    // Any landform under the footprint rejects the whole candidate.
                    if (column.landform != LandformKind.NONE)
                    {
                        return null;
                    }
                    heights[count++] = height;
                    lowest = Math.min(lowest, height);
                    highest = Math.max(highest, height);
                    mountain += column.mountain;

                    if (height > seaLevel + 1.0f)
                    {
                        land++;
                    }
                    // Note the highest water level of any river close enough
                    // to the footprint.
                    if (rivers.sampleRiver(x, z, river)
                        && river.distance <= 0.5 * river.width + riverReach)
                    {
                        riverLevel = Math.max(riverLevel, river.waterLevel);
                    }
                }
            }

            // The centre sample always passes the footprint test, so count is at least 1. With no
            // river nearby, riverLevel stays at negative infinity and never rejects.
            if (land < count * MIN_LAND_SHARE
                || highest - lowest > spec.maxRelief() * HARD_RELIEF_FACTOR
                || mountain / count > spec.maxMountain()
                || riverLevel > highest + MAX_RIVER_LIFT)
            {
                return null;
            }

            // The relief that rejects a candidate is measured between the
            // 10th and 90th percentiles, not the two extremes.
            Arrays.sort(heights, 0, count);
            // With 169 samples this compares sorted indices 152 and 16.
            float bulk = heights[count * 9 / 10] - heights[count / 10];
            if (bulk > spec.maxRelief())
            {
                return null;
            }
            spread = bulk;

            // Level to the median, raised clear of nearby rivers and the sea.
            float median = heights[count / 2];
            // With no nearby river the river term is negative infinity, so the floor falls back to
            // seaLevel + 2.
            float target = Math.max(median, Math.max(riverLevel + 2, seaLevel + 2));

            if (!ringEasesIn(spec, centerX, centerZ, dirX, dirZ, target))
            {
                return null;
            }
            return new SettlementSite(tag, centerX, centerZ, dirX, dirZ,
                spec.radius(), spec.halfLength(), spec.blend(), target);
        }
    }

    /**
     * Whether the ground at each ring depth inside the blend band stays within
     * {@link #MAX_RING_DEPARTURE} of the blend width of the target height, at
     * every sampled bearing.
     */
    private boolean ringEasesIn(
        ZoneSpec spec, double centerX, double centerZ, double dirX, double dirZ, float target)
    {
        // With a blend of 96 the ground may depart up to 28.8 blocks from the target.
        double limit = spec.blend() * MAX_RING_DEPARTURE;
        for (int k = 0; k < RING_BEARINGS; k++)
        {
            double angle = Math.PI * 2.0 * k / RING_BEARINGS;
            double ux = Math.cos(angle);
            double uz = Math.sin(angle);
            // Each bearing is projected onto the axis so the ring follows the rounded strip; for a
            // disc, along is 0 and the ring is a circle.
            double along = spec.halfLength() * (ux * dirX + uz * dirZ);
            for (double depth : RING_DEPTHS)
            {
                double out = spec.radius() + spec.blend() * depth;
                double x = centerX + dirX * along + ux * out;
                double z = centerZ + dirZ * along + uz * out;
                if (Math.abs(terrain.sampleHeight(x, z) - target) > limit)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /** Occurrence-weighted roll over all tags; wilderness when no other tag takes the roll. */
    static AtlasZoneTag pick(double roll)
    {
        double cumulative = 0.0;
        for (AtlasZoneTag tag : TAGS)
        {
            // Weights accumulate in enum order, including wilderness, which is never returned
            // early. A roll past the total falls through to wilderness.
            cumulative += tag.occurrenceWeight();
            if (tag != AtlasZoneTag.WILDERNESS && roll < cumulative)
            {
                return tag;
            }
        }
        return AtlasZoneTag.WILDERNESS;
    }

    /** SplitMix64 finalizer. */
    private static long mix(long z)
    {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static double unit(long hash)
    {
        // Keeps the top 53 bits, giving an exactly representable value in [0, 1).
        return (hash >>> 11) * (1.0 / (1L << 53));
    }
}
