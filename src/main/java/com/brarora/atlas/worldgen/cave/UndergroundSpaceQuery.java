package com.brarora.atlas.worldgen.cave;

import com.brarora.atlas.api.AtlasZoneTag;
import com.brarora.atlas.api.UndergroundSpace;
import com.brarora.atlas.worldgen.landform.SiteGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A deterministic query over the generated cave world that tells what underground space a point is in.
 *
 * <p>Each {@link #GRID}-metre cell is surveyed on its own lattice of columns {@link #STEP} metres apart,
 * with a {@link #MARGIN} around the cell. Open columns are flood-filled into connected halls, and each hall
 * is judged and tagged as a corridor, a shelter or a bunker. A hall is reported only by the cell holding
 * its mean position, so spaces never duplicate across cell boundaries.</p>
 */
public final class UndergroundSpaceQuery {

    /** Query cell edge in metres. */
    public static final int GRID = 256;

    /** Survey lattice step and the margin surveyed around each cell. */
    static final int STEP = 8;
    static final int MARGIN = 64;

    /** Lattice columns with less open headroom than this do not make a room, just a crawl. */
    static final int MIN_HEADROOM = 8;

    /** Connected open columns below this are a doorway, not a space. */
    static final int MIN_COLUMNS = 16;

    /** Floors within this many metres flood as one space; more is a ledge that needs moving between. */
    static final int FLOOR_STEP = 3;

    /** Neighbouring open runs must share this many cells of height, or it is a gap between halls. */
    static final int MIN_OVERLAP = 4;

    /** Largest 10th-90th percentile floor spread a single space may have. */
    static final float MAX_SPREAD = 6F;

    /** Lowest floor a column may have to count as open. */
    static final int DEEPEST_FLOOR = -36;

    /** Minimum cover between the surface and a space's roof. */
    static final int MIN_ROOF = 24;

    /** Horizontal margin around underground rivers, in metres. */
    static final float RIVER_MARGIN = 6F;

    /** A footprint at least this elongated and this long is a corridor. */
    static final double CORRIDOR_ELONGATION = 2.4;
    static final double CORRIDOR_LENGTH = 64.0;
    /** A hall with at least this many columns and a floor this deep is a shelter. */
    static final int SHELTER_COLUMNS = 45;
    static final int SHELTER_FLOOR = -18;

    /**
     * (GRID + 2 * MARGIN) / STEP + 1 = 384 / 8 + 1 = 49 lattice columns per side, covering both
     * margins inclusive.
     */
    private static final int SPAN = 49;
    private static final int COLUMNS = SPAN * SPAN;
    /**
     * One density sample per y from HALL_LOW to HALL_HIGH inclusive.
     */
    private static final int BAND = CaveEngine.HALL_HIGH - CaveEngine.HALL_LOW + 1;
    private static final UndergroundSpace[] NONE = new UndergroundSpace[0];

    private final CaveEngine caves;
    private final Surface surface;
    private final SiteGrid<UndergroundSpace[]> cells;
    /**
     * Each thread keeps its own scratch, so concurrent surveys never share buffers.
     */
    private final ThreadLocal<Survey> surveys = ThreadLocal.withInitial(Survey::new);

    public UndergroundSpaceQuery(CaveEngine caves, Surface surface) {
        this.caves = Objects.requireNonNull(caves, "caves");
        this.surface = Objects.requireNonNull(surface, "surface");
        this.cells = new SiteGrid<>(GRID, this::survey);
    }

    /** Ground level at a column. */
    @FunctionalInterface
    public interface Surface {
        float at(int x, int z);
    }

    /** The space enclosing a point, or {@code null} where no survey instance contains it. */
    public @Nullable UndergroundSpace spaceAt(int x, int y, int z) {
        int cellX = Math.floorDiv(x, GRID);
        int cellZ = Math.floorDiv(z, GRID);
        // A space is listed only by the cell holding its mean, but its footprint can extend into
        // neighbouring cells, so all eight neighbours are checked too.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                UndergroundSpace[] found = cells.site(cellX + dx, cellZ + dz);
                // A null cell holds no spaces at all.
                if (found == null) {
                    continue;
                }
                for (UndergroundSpace space : found) {
                    if (space.contains(x, y, z)) {
                        return space;
                    }
                }
            }
        }
        return null;
    }

    /** The zone tag at a point; wilderness wherever no space contains it. */
    public AtlasZoneTag tagAt(int x, int y, int z) {
        UndergroundSpace space = spaceAt(x, y, z);
        return space == null ? AtlasZoneTag.WILDERNESS : space.tag();
    }

    /**
     * Every space whose reach around its centre touches the rectangle, in cell order. The walk covers one
     * extra cell on each side.
     */
    public List<UndergroundSpace> within(int minX, int minZ, int maxX, int maxZ) {
        if (maxX < minX || maxZ < minZ) {
            throw new IllegalArgumentException("empty rectangle");
        }
        List<UndergroundSpace> found = new ArrayList<>();
        for (int cz = Math.floorDiv(minZ, GRID) - 1; cz <= Math.floorDiv(maxZ, GRID) + 1; cz++) {
            for (int cx = Math.floorDiv(minX, GRID) - 1; cx <= Math.floorDiv(maxX, GRID) + 1; cx++) {
                UndergroundSpace[] inCell = cells.site(cx, cz);
                if (inCell == null) {
                    continue;
                }
                for (UndergroundSpace space : inCell) {
                    // Using maxX + 1 treats the rectangle as covering whole blocks through maxX.
                    double nearestX = Math.clamp(space.centerX(), minX, maxX + 1.0);
                    double nearestZ = Math.clamp(space.centerZ(), minZ, maxZ + 1.0);
                    if (Math.hypot(nearestX - space.centerX(), nearestZ - space.centerZ()) <= space.reach()) {
                        found.add(space);
                    }
                }
            }
        }
        return found;
    }

    /**
     * The closest space carrying {@code tag} within {@code maxDistance}, measured from the space's axis
     * minus its radius.
     */
    public Optional<UndergroundSpace> nearest(double x, double z, AtlasZoneTag tag, int maxDistance) {
        if (!tag.isUnderground()) {
            throw new IllegalArgumentException(tag + " is not an underground tag");
        }
        // Cells to search on each side. For example, maxDistance 300 gives 300 / 256 + 1 = 2.
        int reach = maxDistance / GRID + 1;
        int cellX = Math.floorDiv((int) Math.floor(x), GRID);
        int cellZ = Math.floorDiv((int) Math.floor(z), GRID);
        UndergroundSpace best = null;
        // Starting at maxDistance admits only spaces within it. Because the test is <=, a later
        // space at an equal distance replaces an earlier one.
        double bestDistance = maxDistance;
        for (int cz = cellZ - reach; cz <= cellZ + reach; cz++) {
            for (int cx = cellX - reach; cx <= cellX + reach; cx++) {
                UndergroundSpace[] inCell = cells.site(cx, cz);
                if (inCell == null) {
                    continue;
                }
                for (UndergroundSpace space : inCell) {
                    if (space.tag() != tag) {
                        continue;
                    }
                    // Points inside the radius count as distance zero.
                    double distance = Math.max(0, space.axisDistance(x, z) - space.radius());
                    if (distance <= bestDistance) {
                        bestDistance = distance;
                        best = space;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** Per-thread lattice scratch, reused so a survey allocates only the handful of spaces it returns. */
    private static final class Survey {
        final int[] floors = new int[COLUMNS];
        final int[] ceilings = new int[COLUMNS];
        final boolean[] open = new boolean[COLUMNS];
        final int[] hall = new int[COLUMNS];
        final int[] queue = new int[COLUMNS];
        final int[] members = new int[COLUMNS];
        final int[] sorted = new int[COLUMNS];
        final float[] rows = new float[10];
        final float[] density = new float[BAND];
    }

    private UndergroundSpace @Nullable [] survey(int cellX, int cellZ) {
        int originX = cellX * GRID - MARGIN;
        int originZ = cellZ * GRID - MARGIN;
        // Cheap reject: no hall region at any of a coarse 5x5 set of samples, no survey.
        boolean any = false;
        for (int k = 0; k <= 4 && !any; k++) {
            for (int i = 0; i <= 4 && !any; i++) {
                // Samples fall at 0, 96, 192, 288 and 384 metres from the origin, spanning the
                // margins too.
                int x = originX + i * (GRID + 2 * MARGIN) / 4;
                int z = originZ + k * (GRID + 2 * MARGIN) / 4;
                any = caves.hallRegion(x, z) > 0F;
            }
        }
        if (!any) {
            return null;
        }
        Survey s = surveys.get();
        for (int c = 0; c < COLUMNS; c++) {
            int x = originX + (c % SPAN) * STEP;
            int z = originZ + (c / SPAN) * STEP;
            // Scratch is reused, so every column is reset even when it is skipped.
            s.open[c] = false;
            s.hall[c] = -1;
            float region = caves.hallRegion(x, z);
            if (region <= 0F) {
                continue;
            }
            caves.hallColumn(x, z, region, s.rows, s.density);
            // A zero-height starting run, so the first real run always wins.
            int bestFloor = 0;
            int bestCeiling = -1;
            int runFloor = Integer.MIN_VALUE;
            // Running one step past HALL_HIGH closes a run that reaches the top of the band.
            for (int y = CaveEngine.HALL_LOW; y <= CaveEngine.HALL_HIGH + 1; y++) {
                boolean openHere = y <= CaveEngine.HALL_HIGH && s.density[y - CaveEngine.HALL_LOW] < 0F;
                if (openHere && runFloor == Integer.MIN_VALUE) {
                    runFloor = y;
                } else if (!openHere && runFloor != Integer.MIN_VALUE) {
                    // Strictly longer: the tallest run wins, ties going to the lowest one.
                    if (y - runFloor > bestCeiling - bestFloor + 1) {
                        bestFloor = runFloor;
                        bestCeiling = y - 1;
                    }
                    runFloor = Integer.MIN_VALUE;
                }
            }
            // A run starting at HALL_LOW may continue below the band, so its floor is unknown and
            // the column is rejected.
            if (bestCeiling - bestFloor + 1 >= MIN_HEADROOM && bestFloor > CaveEngine.HALL_LOW
                && bestFloor >= DEEPEST_FLOOR) {
                s.open[c] = true;
                s.floors[c] = bestFloor;
                s.ceilings[c] = bestCeiling;
            }
        }
        List<UndergroundSpace> found = new ArrayList<>(2);
        int halls = 0;
        for (int start = 0; start < COLUMNS; start++) {
            if (!s.open[start] || s.hall[start] >= 0) {
                continue;
            }
            // Ids increase for every component, including ones judge later rejects.
            int count = gather(s, start, halls++);
            UndergroundSpace space = judge(s, count, originX, originZ, cellX, cellZ);
            if (space != null) {
                found.add(space);
            }
        }
        // An empty survey yields null rather than an empty array.
        return found.isEmpty() ? null : found.toArray(NONE);
    }

    /** BFS-floods one connected hall, leaving member indices in {@link Survey#members}; returns the count. */
    private static int gather(Survey s, int start, int id) {
        int head = 0;
        int tail = 0;
        s.queue[tail++] = start;
        // Columns are marked on enqueue, so none is queued twice and the queue cannot exceed
        // COLUMNS.
        s.hall[start] = id;
        int count = 0;
        while (head < tail) {
            int c = s.queue[head++];
            s.members[count++] = c;
            int cx = c % SPAN;
            int cz = c / SPAN;
            for (int d = 0; d < 4; d++) {
                int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int nz = cz + (d == 2 ? 1 : d == 3 ? -1 : 0);
                if (nx < 0 || nz < 0 || nx >= SPAN || nz >= SPAN) {
                    continue;
                }
                int n = nz * SPAN + nx;
                if (!s.open[n] || s.hall[n] >= 0) {
                    continue;
                }
                // For example, heights 10..20 against 12..30 overlap by 20 - 12 + 1 = 9 cells.
                int overlap = Math.min(s.ceilings[c], s.ceilings[n])
                    - Math.max(s.floors[c], s.floors[n]) + 1;
                // Four-neighbour connectivity: floors must be within FLOOR_STEP and the runs must
                // share MIN_OVERLAP cells of height.
                if (Math.abs(s.floors[c] - s.floors[n]) <= FLOOR_STEP && overlap >= MIN_OVERLAP) {
                    s.hall[n] = id;
                    s.queue[tail++] = n;
                }
            }
        }
        return count;
    }

    /** Stats a flooded component and judges it; null for halls too small, uneven, off-cell, or in the way. */
    private @Nullable UndergroundSpace judge(Survey s, int count, int originX, int originZ, int cellX, int cellZ) {
        if (count < MIN_COLUMNS) {
            return null;
        }
        // Only the cell holding the hall's mean position reports it, so a hall is never reported twice.
        double meanX = 0;
        double meanZ = 0;
        for (int m = 0; m < count; m++) {
            meanX += originX + (s.members[m] % SPAN) * STEP;
            meanZ += originZ + (s.members[m] / SPAN) * STEP;
        }
        meanX /= count;
        meanZ /= count;
        if (Math.floorDiv((int) Math.floor(meanX), GRID) != cellX
            || Math.floorDiv((int) Math.floor(meanZ), GRID) != cellZ) {
            return null;
        }
        // The 10th-90th percentile floor spread bounds how uneven one space's floor may be.
        for (int m = 0; m < count; m++) {
            s.sorted[m] = s.floors[s.members[m]];
        }
        Arrays.sort(s.sorted, 0, count);
        // With 20 members this is sorted[18] - sorted[2]. The min keeps the upper index in range
        // for small counts.
        float spread = s.sorted[Math.min(count - 1, count * 9 / 10)] - s.sorted[count / 10];
        if (spread > MAX_SPREAD) {
            return null;
        }
        // Principal axis of the footprint. Degenerate (round) footprints resolve to axis zero by
        // atan2(0,0).
        double xx = 0;
        double zz = 0;
        double xz = 0;
        // The member nearest the mean becomes the anchor. It is always an open column, while the
        // mean may fall outside the hall.
        int anchor = s.members[0];
        double anchorDistance = Double.POSITIVE_INFINITY;
        for (int m = 0; m < count; m++) {
            int c = s.members[m];
            double dx = originX + (c % SPAN) * STEP - meanX;
            double dz = originZ + (c / SPAN) * STEP - meanZ;
            xx += dx * dx;
            zz += dz * dz;
            xz += dx * dz;
            double d = dx * dx + dz * dz;
            if (d < anchorDistance) {
                anchorDistance = d;
                anchor = c;
            }
        }
        // Principal axis of the footprint's second moments: half of atan2(2·Sxz, Sxx − Szz).
        double angle = 0.5 * Math.atan2(2.0 * xz, xx - zz);
        double dirX = Math.cos(angle);
        double dirZ = Math.sin(angle);
        double alongMin = Double.POSITIVE_INFINITY;
        double alongMax = Double.NEGATIVE_INFINITY;
        double acrossMin = Double.POSITIVE_INFINITY;
        double acrossMax = Double.NEGATIVE_INFINITY;
        int anchorX = originX + (anchor % SPAN) * STEP;
        int anchorZ = originZ + (anchor / SPAN) * STEP;
        for (int m = 0; m < count; m++) {
            int c = s.members[m];
            double dx = originX + (c % SPAN) * STEP - anchorX;
            double dz = originZ + (c / SPAN) * STEP - anchorZ;
            double along = dx * dirX + dz * dirZ;
            // Perpendicular offset from the axis through the anchor.
            double across = dz * dirX - dx * dirZ;
            alongMin = Math.min(alongMin, along);
            alongMax = Math.max(alongMax, along);
            acrossMin = Math.min(acrossMin, across);
            acrossMax = Math.max(acrossMax, across);
        }
        // Each lattice column stands for STEP metres, so a single column measures 8 by 8.
        double length = alongMax - alongMin + STEP;
        double width = acrossMax - acrossMin + STEP;
        // Reject halls near an underground river or with too little cover above the roof.
        for (int m = 0; m < count; m++) {
            int c = s.members[m];
            int x = originX + (c % SPAN) * STEP;
            int z = originZ + (c / SPAN) * STEP;
            if (caves.undergroundRiverNear(x, z, RIVER_MARGIN)) {
                return null;
            }
            // Cover is checked on every fourth member plus the anchor, to limit surface lookups.
            // The river check above runs on every member.
            if ((m & 3) == 0 || c == anchor) {
                if (surface.at(x, z) - s.ceilings[c] < MIN_ROOF) {
                    return null;
                }
            }
        }
        AtlasZoneTag tag;
        // For example, length 80 and width 24 is a corridor, since 80 ≥ 64 and 80 ≥ 24 × 2.4 =
        // 57.6. Corridor is tested first, so it wins over shelter.
        if (length >= CORRIDOR_LENGTH && length >= width * CORRIDOR_ELONGATION) {
            tag = AtlasZoneTag.SUBWAY_CORRIDOR;
        } else if (count >= SHELTER_COLUMNS && s.floors[anchor] <= SHELTER_FLOOR) {
            tag = AtlasZoneTag.MILITARY_SHELTER;
        } else {
            tag = AtlasZoneTag.UNDERGROUND_BUNKER;
        }
        double radius = width * 0.5;
        // Half the length equals halfLength + radius. For length 80 and width 24 that is 28 + 12 =
        // 40. Footprints wider than long get halfLength 0.
        double halfLength = Math.max(0, (length - width) * 0.5);
        return new UndergroundSpace(tag, anchorX, anchorZ, dirX, dirZ, radius, halfLength,
            s.floors[anchor], s.ceilings[anchor], spread);
    }
}
