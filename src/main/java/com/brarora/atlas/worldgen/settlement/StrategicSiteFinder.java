package com.brarora.atlas.worldgen.settlement;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.SettlementSite;
import com.brarora.atlas.worldgen.landform.Landform;
import com.brarora.atlas.worldgen.landform.LandformField;
import com.brarora.atlas.worldgen.landform.SiteGrid;
import com.brarora.atlas.worldgen.river.MeanderWarp;
import com.brarora.atlas.worldgen.river.RiverSample;
import com.brarora.atlas.worldgen.river.WatershedEngine;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Finds the natural reservation sites:
 *
 * <ul>
 *   <li>{@link AtlasZoneTag#MOUNTAIN_PASS} - a saddle between two crests, on a corridor;</li>
 *   <li>{@link AtlasZoneTag#DAM_RESERVOIR} - a gorge a wall can close, with a basin upstream;</li>
 *   <li>{@link AtlasZoneTag#HARBOR_INLET} - an enclosed bay with a single mouth to the sea;</li>
 *   <li>{@link AtlasZoneTag#CANYON_ENCLAVE} - an enclave; delegated to {@link Landform.Enclave}.</li>
 * </ul>
 *
 * <p>Passes, dams and harbors are surveyed per {@link #GRID} cell through a {@link SiteGrid}.</p>
 */
public final class StrategicSiteFinder {

    public static final int GRID = 1024;

    static final int PASS_STEP = 16;                // height lattice step of the pass survey
    static final double PASS_LOOK = 64.0;           // radius of the probe ring around a candidate
    static final float PASS_MOUNTAIN = 0.45F;
    static final double PASS_ABOVE_SEA = 25.0;
    static final double PASS_CREST = 16.0;          // how far the arms must rise above the saddle
    static final double PASS_VALLEY = 6.0;          // how far the valleys must drop below the saddle
    static final double PASS_OPPOSITE = Math.toRadians(110.0);
    static final double PASS_WALL = 8.0;            // rise that ends the corridor to the side
    static final double PASS_MIN_HALF = 8.0;
    static final double PASS_MAX_HALF = 28.0;
    static final double PASS_HALF_LENGTH = 48.0;
    static final double PASS_APART = 96.0;

    static final int DAM_STEP = 64;                 // probe spacing along the cell
    static final double DAM_HEIGHT = 8.0;           // crest above the water level
    static final double DAM_MIN_WIDTH = 5.0;
    static final double GORGE_MAX = 90.0;           // widest gorge a wall may span
    static final double GORGE_STEEPNESS = 0.25;
    static final double BASIN_STEP = 24.0;          // the march upstream along the river
    static final int BASIN_STEPS = 12;              // up to 288 blocks upstream
    static final int BASIN_MIN_STEPS = 3;           // a pond behind a wall is not a reservoir
    static final double BASIN_LOOK = 150.0;
    static final double WALL_STEP = 3.0;
    static final double DAM_APART = 48.0;           // probes closer than this share one throat
    static final double DAM_HALF_THICKNESS = 8.0;

    static final int HARBOR_STEP = 16;
    static final int HARBOR_TRY = 32;
    static final int HARBOR_MARGIN = 192;
    static final double HARBOR_DEPTH = 5.0;         // water at least this deep below sea level
    static final int HARBOR_RAYS = 24;
    static final double HARBOR_LOOK = 176.0;
    static final double HARBOR_MIN_ENCLOSED = 0.55; // a bay, not a coastline
    static final double HARBOR_MAX_ENCLOSED = 0.85;
    static final double HARBOR_MIN_REACH = 36.0;
    static final double HARBOR_MAX_REACH = 150.0;

    private final LayeredTerrainNoise terrain;
    private final WatershedEngine rivers;
    /** Ground height used to find the walls a dam stands against. */
    private final Surface surface;
    private final LandformField landforms;
    private final MeanderWarp meander;
    private final float seaLevel;
    private final SiteGrid<SettlementSite[]> passes;
    /** Raw per-cell pass candidates, before neighbouring cells are compared. */
    private final SiteGrid<SettlementSite[]> passCandidates;
    private final SiteGrid<SettlementSite[]> dams;
    private final SiteGrid<SettlementSite[]> harbors;
    /** Raw per-cell harbor candidates, before neighbouring cells are compared. */
    private final SiteGrid<SettlementSite[]> harborCandidates;
    /**
     * Each thread gets its own scratch, so surveys on different threads never write into the same
     * sample or array.
     */
    private final ThreadLocal<RiverSample> riverSamples = ThreadLocal.withInitial(RiverSample::new);
    /** Receives the two valley indices found by {@link #saddle}. */
    private final ThreadLocal<double[]> valleyIndices = ThreadLocal.withInitial(() -> new double[2]);

    public StrategicSiteFinder(LayeredTerrainNoise terrain, WatershedEngine rivers, Surface surface) {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.rivers = Objects.requireNonNull(rivers, "rivers");
        this.surface = Objects.requireNonNull(surface, "surface");
        this.landforms = terrain.landforms();
        this.meander = rivers.meander();
        this.seaLevel = terrain.profile().seaLevel();
        this.passCandidates = new SiteGrid<>(GRID, this::surveyPass);
        this.passes = new SiteGrid<>(GRID, this::keepPass);
        this.dams = new SiteGrid<>(GRID, this::surveyDam);
        this.harborCandidates = new SiteGrid<>(GRID, this::surveyHarbor);
        this.harbors = new SiteGrid<>(GRID, this::keepHarbor);
    }

    /** The tag of the site containing this point, or {@link AtlasZoneTag#WILDERNESS}. */
    public AtlasZoneTag zoneAt(final double x, final double z) {
        if (enclaveAt(x, z) != null) {
            return AtlasZoneTag.CANYON_ENCLAVE;
        }
        final SettlementSite site = gridSiteAt(x, z);
        return site == null ? AtlasZoneTag.WILDERNESS : site.tag();
    }

    /**
     * Returns the site containing this point - priority
     * {@code CANYON_ENCLAVE > HARBOR_INLET > DAM_RESERVOIR > MOUNTAIN_PASS}, then the closest axis.
     */
    public @Nullable SettlementSite siteAt(final double x, final double z) {
        final Landform.Enclave enclave = enclaveAt(x, z);
        return enclave != null ? site(enclave) : gridSiteAt(x, z);
    }

    /** Sites that reach the rectangle, read from the cells it covers plus one ring around them. */
    public List<SettlementSite> sitesWithin(final int minX, final int minZ, final int maxX, final int maxZ) {
        // Both bounds are inclusive, so min == max is a one-block rectangle.
        if (maxX < minX || maxZ < minZ) {
            throw new IllegalArgumentException("empty rectangle");
        }
        final List<SettlementSite> found = new ArrayList<>();
        for (final SiteGrid<SettlementSite[]> grid : grids()) {
            // The extra ring of cells catches sites centred in a neighbouring cell whose extent
            // crosses into the rectangle.
            for (int cz = Math.floorDiv(minZ, GRID) - 1; cz <= Math.floorDiv(maxZ, GRID) + 1; cz++) {
                for (int cx = Math.floorDiv(minX, GRID) - 1; cx <= Math.floorDiv(maxX, GRID) + 1; cx++) {
                    final SettlementSite[] sites = grid.site(cx, cz);
                    if (sites != null) {
                        for (final SettlementSite site : sites) {
                            if (ZoneMetadataStorage.reaches(site, minX, minZ, maxX, maxZ)) {
                                found.add(site);
                            }
                        }
                    }
                }
            }
        }
        for (final Landform landform : landforms.within(minX, minZ, maxX, maxZ)) {
            if (landform instanceof Landform.Enclave enclave) {
                final SettlementSite site = site(enclave);
                if (ZoneMetadataStorage.reaches(site, minX, minZ, maxX, maxZ)) {
                    found.add(site);
                }
            }
        }
        return found;
    }

    /** The nearest site of the tag within the given gap, by its distance to the site boundary. */
    public Optional<SettlementSite> nearest(
            final double x, final double z, final AtlasZoneTag tag, final int maxDistance) {
        if (!tag.isNatural()) {
            throw new IllegalArgumentException(tag + " is not a natural reservation");
        }
        // A negative maxDistance makes the rectangle empty, which sitesWithin rejects.
        final List<SettlementSite> candidates = sitesWithin(
                (int) Math.floor(x) - maxDistance, (int) Math.floor(z) - maxDistance,
                (int) Math.floor(x) + maxDistance, (int) Math.floor(z) + maxDistance);
        SettlementSite best = null;
        double bestDistance = maxDistance;
        for (final SettlementSite site : candidates) {
            if (site.tag() != tag) {
                continue;
            }
            // A point inside a site's radius has distance 0.
            final double distance = Math.max(0.0, site.axisDistance(x, z) - site.radius());
            // With <= a later site at the same distance replaces an earlier one. A site exactly
            // maxDistance away still counts.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = site;
            }
        }
        return Optional.ofNullable(best);
    }

    /** The grid site containing this point, searched in the 3x3 cells around it. */
    private @Nullable SettlementSite gridSiteAt(final double x, final double z) {
        final int cellX = Math.floorDiv((int) Math.floor(x), GRID);
        final int cellZ = Math.floorDiv((int) Math.floor(z), GRID);
        SettlementSite best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Harbors, then dams, then passes: the first kind with a containing site wins.
        for (int kind = 0; kind < 3 && best == null; kind++) {
            final SiteGrid<SettlementSite[]> grid = kind == 0 ? harbors : kind == 1 ? dams : passes;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    final SettlementSite[] sites = grid.site(cellX + dx, cellZ + dz);
                    if (sites == null) {
                        continue;
                    }
                    for (final SettlementSite site : sites) {
                        final double distance = site.axisDistance(x, z);
                        if (distance <= site.radius() && distance < bestDistance) {
                            bestDistance = distance;
                            best = site;
                        }
                    }
                }
            }
        }
        return best;
    }

    private Landform.@Nullable Enclave enclaveAt(final double x, final double z) {
        // The first enclave in landforms.near order whose floor holds the point wins.
        for (final Landform landform : landforms.near(x, z)) {
            if (landform instanceof Landform.Enclave enclave
                    && enclave.onFloor(x, z, landforms.noise())) {
                return enclave;
            }
        }
        return null;
    }

    /** Converts an enclave to a site. */
    static SettlementSite site(final Landform.Enclave enclave) {
        return new SettlementSite(AtlasZoneTag.CANYON_ENCLAVE, enclave.centerX(), enclave.centerZ(),
                enclave.slotX(), enclave.slotZ(), enclave.radius(), 0.0, 0.0, (float) enclave.floor());
    }

    private List<SiteGrid<SettlementSite[]>> grids() {
        return List.of(passes, dams, harbors);
    }

    /** Passes in neighbouring cells must stand at least {@link #PASS_APART} apart. */
    private SettlementSite @Nullable [] keepPass(final int cellX, final int cellZ) {
        return keep(passCandidates, cellX, cellZ, PASS_APART);
    }

    /** Harbors in neighbouring cells must not overlap by the sum of their radii. */
    private SettlementSite @Nullable [] keepHarbor(final int cellX, final int cellZ) {
        // Every harbor targets seaLevel, so between two overlapping harbors first falls through to
        // lower x, then lower z.
        return keep(harborCandidates, cellX, cellZ, 0.0);
    }

    /**
     * Keeps a cell's candidate unless a candidate in one of the eight neighbouring cells is too close
     * and ranks {@link #first}. A positive {@code apart} replaces the sum of the two radii.
     */
    private static SettlementSite @Nullable [] keep(
            final SiteGrid<SettlementSite[]> candidates, final int cellX, final int cellZ, final double apart) {
        final SettlementSite[] own = candidates.site(cellX, cellZ);
        if (own == null) {
            return null;
        }
        final SettlementSite site = own[0];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                final SettlementSite[] other = candidates.site(cellX + dx, cellZ + dz);
                if (other == null) {
                    continue;
                }
                final SettlementSite rival = other[0];
                // Comparisons use raw candidates. A candidate that is itself dropped can still
                // remove a weaker neighbour, so of three close candidates in a row only the
                // first-ranked may survive.
                final double near = apart > 0.0 ? apart : rival.radius() + site.radius();
                if (Math.hypot(rival.centerX() - site.centerX(), rival.centerZ() - site.centerZ())
                        < near && first(rival, site)) {
                    return null;
                }
            }
        }
        return own;
    }

    /** Lower target height wins, then lower x, then lower z. */
    private static boolean first(final SettlementSite a, final SettlementSite b) {
        // Sites come from distinct cells and their centres lie in their own cell, so two compared
        // candidates never share both x and z. One of them always ranks first.
        if (a.targetHeight() != b.targetHeight()) {
            return a.targetHeight() < b.targetHeight();
        }
        return a.centerX() != b.centerX() ? a.centerX() < b.centerX() : a.centerZ() < b.centerZ();
    }

    // ======================================================= mountain pass

    /** Best pass candidate of one cell; {@link #keepPass} compares it with its neighbours. */
    private SettlementSite @Nullable [] surveyPass(final int cellX, final int cellZ) {
        final double x0 = cellX * (double) GRID;
        final double z0 = cellZ * (double) GRID;
        // Cheap gate: the highest mountain mask of a 3x3 sample of the cell.
        float mask = 0.0F;
        // The samples sit at 0.1, 0.5 and 0.9 of the cell on each axis.
        for (int k = 0; k < 9; k++) {
            mask = Math.max(mask, terrain.mountainMask(x0 + (0.1 + 0.4 * (k % 3)) * GRID,
                    z0 + (0.1 + 0.4 * (k / 3)) * GRID));
        }
        if (mask < PASS_MOUNTAIN) {
            return null;
        }
        // The height lattice extends past the cell so the probe ring never leaves it.
        final int look = (int) Math.ceil(PASS_LOOK / PASS_STEP) + 1;
        final int size = GRID / PASS_STEP + 2 * look + 1;
        final double originX = x0 - look * PASS_STEP, originZ = z0 - look * PASS_STEP;
        final float[] heights = new float[size * size];
        terrain.fillHeights(heights, 0, originX, originZ, size, size, PASS_STEP);
        final double[] ring = new double[16];
        SettlementSite best = null;
        double bestScore = 0.0;
        // heights.length / size equals size. k and i run 5..68, which gives 64 candidates per
        // axis, one per PASS_STEP of the cell.
        for (int k = look; k < heights.length / size - look - 1; k++) {
            for (int i = look; i < size - look - 1; i++) {
                final double h = heights[k * size + i];
                final double px = originX + i * PASS_STEP, pz = originZ + k * PASS_STEP;
                if (h < seaLevel + PASS_ABOVE_SEA || terrain.mountainMask(px, pz) < PASS_MOUNTAIN) {
                    continue;
                }
                for (int r = 0; r < ring.length; r++) {
                    final double angle = r * Math.PI / 8.0;   // 16 rays, 22.5 degrees apart
                    ring[r] = sample(heights, size, originX, originZ, PASS_STEP,
                            px + Math.cos(angle) * PASS_LOOK, pz + Math.sin(angle) * PASS_LOOK);
                }
                // A score of 0 rejects the point. bestScore starts at 0, so only a real saddle is
                // kept, and on a tie the first point in scan order stays.
                final double score = saddle(ring, h, valleyIndices.get());
                if (score > bestScore) {
                    // The pass runs from the first valley towards the second.
                    final double[] valleys = valleyIndices.get();
                    final double ax = Math.cos(valleys[0] * Math.PI / 8.0), az = Math.sin(valleys[0] * Math.PI / 8.0);
                    final double bx = Math.cos(valleys[1] * Math.PI / 8.0), bz = Math.sin(valleys[1] * Math.PI / 8.0);
                    // Ring index r points at angle r * pi / 8. The axis is the chord from valley a
                    // to valley b. It is never zero-length, because the valleys are at least 110
                    // degrees apart.
                    double dirX = bx - ax, dirZ = bz - az;
                    final double length = Math.hypot(dirX, dirZ);
                    dirX /= length;
                    dirZ /= length;
                    // This is the mean of the two side distances, kept within 8 to 28 blocks.
                    final double half = Math.clamp(
                            (corridorSide(px, pz, -dirZ, dirX, h) + corridorSide(px, pz, dirZ, -dirX, h)) * 0.5,
                            PASS_MIN_HALF, PASS_MAX_HALF);
                    bestScore = score;
                    best = new SettlementSite(AtlasZoneTag.MOUNTAIN_PASS, px, pz, dirX, dirZ,
                            half, PASS_HALF_LENGTH, 0.0, (float) h);
                }
            }
        }
        return best == null ? null : new SettlementSite[]{best};
    }

    /**
     * Scores a saddle from the ring of heights around a point of height {@code h}: exactly two crests
     * rising {@link #PASS_CREST} above it, separated by two valleys dropping {@link #PASS_VALLEY} below
     * it, with the valleys at least {@link #PASS_OPPOSITE} apart. On success the two valley indices are
     * written to {@code valleyIndices}; otherwise returns 0.
     */
    static double saddle(final double[] ring, final double h, final double[] valleyIndices) {
        final int n = ring.length;
        // Walk the ring starting from its highest sample so no crest is split at the seam.
        int start = 0;
        for (int r = 1; r < n; r++) {
            if (ring[r] > ring[start]) {
                start = r;
            }
        }

        boolean onCrest = true;
        int crests = 0, valleys = 0;
        double crest = ring[start], lowerCrest = Double.POSITIVE_INFINITY;
        int valley = -1, firstValley = -1;
        double higherValley = Double.NEGATIVE_INFINITY;
        // The walk runs n steps and ends back on the highest sample. That closes the last valley
        // only if the highest sample reaches h + PASS_CREST; otherwise only one valley is counted
        // and the ring is rejected.
        for (int step = 1; step <= n; step++) {
            final int r = (start + step) % n;
            final double v = ring[r];
            if (onCrest) {
                // A crest ends only once the ring drops PASS_VALLEY below h. Samples between that
                // level and h + PASS_CREST extend whichever run is open and never start a new one.
                if (v <= h - PASS_VALLEY) {
                    if (++crests > 2) {
                        return 0.0;               // a third crest: noisier than a pass
                    }
                    lowerCrest = Math.min(lowerCrest, crest);
                    onCrest = false;
                    valley = r;
                } else {
                    crest = Math.max(crest, v);
                }
            } else if (v >= h + PASS_CREST) {
                if (++valleys > 2) {
                    return 0.0;
                }
                higherValley = Math.max(higherValley, ring[valley]);
                if (valleys == 1) {
                    firstValley = valley;
                }
                onCrest = true;
                crest = v;
            } else if (v < ring[valley]) {
                valley = r;
            }
        }
        if (crests != 2 || valleys != 2) {
            return 0.0;
        }
        // Both crests must peak at least PASS_CREST above h. Only the lower peak is kept, so
        // checking it covers both.
        if (lowerCrest < h + PASS_CREST) {
            return 0.0;
        }
        // The two valleys must lie roughly opposite each other.
        double between = Math.abs(firstValley - valley) * (2.0 * Math.PI / n);
        between = Math.min(between, 2.0 * Math.PI - between);
        if (between < PASS_OPPOSITE) {
            return 0.0;
        }
        valleyIndices[0] = firstValley;
        valleyIndices[1] = valley;
        // The score is the lower crest's rise above h plus the shallower valley's drop below it,
        // so the weakest arm and the weakest valley decide. Example: h 100, crests 130 and 120,
        // valleys 85 and 90 give (120 - 100) + (100 - 90) = 30.
        return lowerCrest - h + (h - higherValley);
    }

    /** Distance to the side at which the ground rises {@link #PASS_WALL} above the saddle. */
    private double corridorSide(final double x, final double z, final double sideX, final double sideZ,
            final double h) {
        // The side is probed every 4 blocks. Ground that never rises PASS_WALL counts as
        // PASS_MAX_HALF.
        for (double d = 4.0; d <= PASS_MAX_HALF; d += 4.0) {
            if (terrain.sampleHeight(x + sideX * d, z + sideZ * d) >= h + PASS_WALL) {
                return d;
            }
        }
        return PASS_MAX_HALF;
    }

    /** Bilinear sample of a height lattice, clamped to its edges. */
    private static double sample(final float[] heights, final int size, final double originX,
            final double originZ, final int step, final double x, final double z) {
        final double gx = (x - originX) / step;
        final double gz = (z - originZ) / step;
        // Indices stop at size - 2 so ix + 1 stays inside. Points off the lattice take the edge
        // value.
        final int ix = Math.clamp((int) Math.floor(gx), 0, size - 2);
        final int iz = Math.clamp((int) Math.floor(gz), 0, size - 2);
        final double fx = Math.clamp(gx - ix, 0.0, 1.0);
        final double fz = Math.clamp(gz - iz, 0.0, 1.0);
        final double a = heights[iz * size + ix] + (heights[iz * size + ix + 1] - heights[iz * size + ix]) * fx;
        final double b = heights[(iz + 1) * size + ix]
                + (heights[(iz + 1) * size + ix + 1] - heights[(iz + 1) * size + ix]) * fx;
        return a + (b - a) * fz;
    }

    // ==================================================================== dam reservoir

    /** Best dam of one cell: the narrow, steep gorge with the largest basin per wall width. */
    private SettlementSite @Nullable [] surveyDam(final int cellX, final int cellZ) {
        final RiverSample river = riverSamples.get();
        final double[] point = new double[2];
        final double[] direction = new double[2];
        final List<double[]> tried = new ArrayList<>();
        SettlementSite best = null;
        double bestRatio = 0.0;
        // That is 16 probes per axis, 256 per cell, each at the centre of a 64-block square.
        final int probes = GRID / DAM_STEP;
        for (int k = 0; k < probes; k++) {
            for (int i = 0; i < probes; i++) {
                final double x = cellX * (double) GRID + (i + 0.5) * DAM_STEP;
                final double z = cellZ * (double) GRID + (k + 0.5) * DAM_STEP;
                // The river field is read in meander-warped space. The channel point and flow are
                // mapped back to world space before any ground is sampled.
                if (!rivers.sampleRiver(meander.x(x, z), meander.z(x, z), river) || river.distance > DAM_STEP
                        || river.width < DAM_MIN_WIDTH || river.waterLevel < seaLevel + 4.0F) {
                    continue;
                }
                meander.unwarp(river.channelX, river.channelZ, point);
                final double wx = point[0], wz = point[1];
                // A throat counts only in the cell that holds its channel point, so two cells
                // never claim the same throat.
                if (Math.floorDiv((int) Math.floor(wx), GRID) != cellX
                        || Math.floorDiv((int) Math.floor(wz), GRID) != cellZ || seen(tried, wx, wz)) {
                    continue;
                }
                tried.add(new double[]{wx, wz});
                meander.unwarpDirection(wx, wz, river.flowX, river.flowZ, direction);
                final double fx = direction[0], fz = direction[1];
                final double water = river.waterLevel;
                final double width = river.width;
                final double crest = water + DAM_HEIGHT;
                final double half = width * 0.5;
                final double left = wall(wx, wz, -fz, fx, half, crest, GORGE_MAX);
                final double right = wall(wx, wz, fz, -fx, half, crest, GORGE_MAX);
                // left and right are measured from the channel centre, so their sum is the full
                // gorge width at crest level. A side with no wall within GORGE_MAX rejects the
                // probe.
                if (left < 0.0 || right < 0.0 || left + right > GORGE_MAX
                        || DAM_HEIGHT / Math.max(left - half, 1.0) < GORGE_STEEPNESS
                        || DAM_HEIGHT / Math.max(right - half, 1.0) < GORGE_STEEPNESS) {
                    continue;
                }
                // reservoir overwrites river, point and direction. Everything the wall needs from
                // this probe was copied into locals above.
                final double basin = reservoir(wx, wz, fx, fz, crest, river, point, direction);
                final double ratio = basin / (left + right);
                // The gate requires a basin of at least 72 blocks of march per block of wall
                // width. Example: a 40-wide wall needs a basin of at least 2880.
                if (basin >= (left + right) * BASIN_MIN_STEPS * BASIN_STEP && ratio > bestRatio) {
                    bestRatio = ratio;
                    // Centre the wall between the two gorge sides.
                    final double shift = (right - left) * 0.5;
                    best = new SettlementSite(AtlasZoneTag.DAM_RESERVOIR, wx + fz * shift, wz - fx * shift,
                            -fz, fx, DAM_HALF_THICKNESS, (left + right) * 0.5, 0.0, (float) crest);
                }
            }
        }
        return best == null ? null : new SettlementSite[]{best};
    }

    /**
     * Approximate basin area behind a wall: marches upstream while the river stays below the crest,
     * adding the width between the flood walls at each step. Returns 0 for fewer than
     * {@link #BASIN_MIN_STEPS} steps.
     */
    private double reservoir(double x, double z, double fx, double fz, final double crest,
            final RiverSample river, final double[] point, final double[] direction) {
        double area = 0.0;
        int steps = 0;
        for (int step = 0; step < BASIN_STEPS; step++) {
            final double ux = x - fx * BASIN_STEP;
            final double uz = z - fz * BASIN_STEP;
            // The march stops where the river is lost, where the snapped channel is farther than
            // DAM_APART from the step, or where the water comes within a block of the crest.
            if (!rivers.sampleRiver(meander.x(ux, uz), meander.z(ux, uz), river) || river.distance > DAM_APART
                    || river.waterLevel > crest - 1.0) {
                break;
            }
            meander.unwarp(river.channelX, river.channelZ, point);
            x = point[0];
            z = point[1];
            meander.unwarpDirection(x, z, river.flowX, river.flowZ, direction);
            fx = direction[0];
            fz = direction[1];
            final double l = wall(x, z, -fz, fx, river.width * 0.5, crest, BASIN_LOOK);
            final double r = wall(x, z, fz, -fx, river.width * 0.5, crest, BASIN_LOOK);
            // A side with no flood wall within BASIN_LOOK counts as the full BASIN_LOOK, so an
            // open valley adds at most 300 * 24 per step.
            area += ((l < 0.0 ? BASIN_LOOK : l) + (r < 0.0 ? BASIN_LOOK : r)) * BASIN_STEP;
            steps++;
        }
        return steps >= BASIN_MIN_STEPS ? area : 0.0;
    }

    private static boolean seen(final List<double[]> tried, final double x, final double z) {
        for (final double[] p : tried) {
            // The test is per axis, so the excluded area is a 96-block square around each tried
            // throat, not a circle.
            if (Math.abs(p[0] - x) < DAM_APART && Math.abs(p[1] - z) < DAM_APART) {
                return true;
            }
        }
        return false;
    }

    /** Distance along the side at which the surface reaches {@code height}, or -1 within {@code limit}. */
    private double wall(final double x, final double z, final double sideX, final double sideZ,
            final double from, final double height, final double limit) {
        // Probing starts at from, the bank, in WALL_STEP increments, so a wall is located to
        // within 3 blocks.
        for (double d = from; d <= limit; d += WALL_STEP) {
            if (surface.at(x + sideX * d, z + sideZ * d) >= height) {
                return d;
            }
        }
        return -1.0;
    }

    // ==================================================================== harbor inlet

    /** Best harbor candidate of one cell; {@link #keepHarbor} compares it with its neighbours. */
    private SettlementSite @Nullable [] surveyHarbor(final int cellX, final int cellZ) {
        final double x0 = cellX * (double) GRID;
        final double z0 = cellZ * (double) GRID;
        // Cheap gate: the cell must hold both sea and land.
        boolean sea = false, land = false;
        for (int k = 0; k < 16; k++) {
            final double c = terrain.continentalness(x0 + (k % 4 + 0.5) * GRID / 4.0,
                    z0 + (k / 4 + 0.5) * GRID / 4.0);
            // The two thresholds overlap, so a single sample between -0.12 and -0.02 sets both
            // flags.
            sea |= c < -0.02;
            land |= c > -0.12;
        }
        if (!sea || !land) {
            return null;
        }
        // (1024 + 384) / 16 + 1 = 89 samples span x0 - 192 to x0 + 1216. Candidates end at x0 +
        // 1008, and a 176-block ray ends by x0 + 1184, inside the lattice.
        final int size = (GRID + 2 * HARBOR_MARGIN) / HARBOR_STEP + 1;
        final double originX = x0 - HARBOR_MARGIN, originZ = z0 - HARBOR_MARGIN;
        final float[] heights = new float[size * size];
        terrain.fillHeights(heights, 0, originX, originZ, size, size, HARBOR_STEP);
        final double[] reach = new double[HARBOR_RAYS];
        SettlementSite best = null;
        double bestScore = 0.0;
        // Candidates sit every 32 blocks from x0 + 16, which gives 32 per axis.
        for (double z = z0 + HARBOR_STEP; z < z0 + GRID; z += HARBOR_TRY) {
            for (double x = x0 + HARBOR_STEP; x < x0 + GRID; x += HARBOR_TRY) {
                if (sample(heights, size, originX, originZ, HARBOR_STEP, x, z) > seaLevel - HARBOR_DEPTH) {
                    continue;
                }
                // Cast rays outward; reach is the distance to land, or -1 where the ray stays at sea.
                int enclosed = 0;
                double sum = 0.0;
                for (int r = 0; r < HARBOR_RAYS; r++) {
                    final double angle = r * 2.0 * Math.PI / HARBOR_RAYS;
                    reach[r] = -1.0;
                    for (double d = 16.0; d <= HARBOR_LOOK; d += 8.0) {
                        if (sample(heights, size, originX, originZ, HARBOR_STEP, x + Math.cos(angle) * d,
                                z + Math.sin(angle) * d) >= seaLevel) {
                            reach[r] = d;
                            enclosed++;
                            sum += d;
                            break;
                        }
                    }
                }
                // With 24 rays the share test admits 14 to 20 closed rays: 13/24 = 0.54 and 21/24
                // = 0.875 fail. enclosed is therefore never 0 below.
                final double share = enclosed / (double) HARBOR_RAYS;
                if (share < HARBOR_MIN_ENCLOSED || share > HARBOR_MAX_ENCLOSED) {
                    continue;
                }
                final double mean = sum / enclosed;
                if (mean < HARBOR_MIN_REACH || mean > HARBOR_MAX_REACH) {
                    continue;
                }
                // The open rays must form a single run: one mouth.
                int runs = 0;
                double mouthX = 0.0, mouthZ = 0.0;
                for (int r = 0; r < HARBOR_RAYS; r++) {
                    final boolean open = reach[r] < 0.0;
                    final boolean before = reach[(r + HARBOR_RAYS - 1) % HARBOR_RAYS] < 0.0;
                    if (open && !before) {
                        runs++;
                    }
                    if (open) {
                        final double angle = r * 2.0 * Math.PI / HARBOR_RAYS;
                        mouthX += Math.cos(angle);
                        mouthZ += Math.sin(angle);
                    }
                }
                final double mouth = Math.hypot(mouthX, mouthZ);
                if (runs != 1 || mouth < 1e-06) {
                    continue;
                }
                // Depth adds 0.01 per block below sea level. Example: 18 of 24 closed at 20 below
                // gives 0.75 + 0.2 = 0.95, so 10 blocks of depth weigh about as much as 2.4 closed
                // rays.
                final double score = share
                        + (seaLevel - sample(heights, size, originX, originZ, HARBOR_STEP, x, z)) * 0.01;
                if (score > bestScore) {
                    bestScore = score;
                    best = new SettlementSite(AtlasZoneTag.HARBOR_INLET, x, z, mouthX / mouth,
                            mouthZ / mouth, mean * 0.85, 0.0, 0.0, seaLevel);
                }
            }
        }
        return best == null ? null : new SettlementSite[]{best};
    }

    /** The kept site of the given grid-surveyed tag in one cell, if any. */
    @Nullable SettlementSite inCell(final AtlasZoneTag tag, final int cellX, final int cellZ) {
        final SiteGrid<SettlementSite[]> grid = switch (tag) {
            case MOUNTAIN_PASS -> passes;
            case DAM_RESERVOIR -> dams;
            case HARBOR_INLET -> harbors;
            default -> throw new IllegalArgumentException(tag + " is not surveyed on a grid");
        };
        final SettlementSite[] sites = grid.site(cellX, cellZ);
        // An empty array is treated like no site.
        return sites != null && sites.length != 0 ? sites[0] : null;
    }

    /** Ground height at a world position. */
    @FunctionalInterface
    public interface Surface {
        float at(double x, double z);
    }
}
