package com.brarora.atlas.worldgen.river;

import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Solves watershed tiles on demand, caches them across threads, and answers nearest-channel and
 * segment queries over them.
 */
public final class WatershedEngine {

    /** Tiles each thread remembers. */
    private static final int MEMO_SLOTS = 8;

    private final LayeredTerrainNoise terrain;
    private final WatershedSettings settings;
    private final MeanderWarp meander;
    private final RiverWidths widths;

    /**
     * Solved tiles by key, bounded by maxCachedTiles.
     */
    private final Map<Long, WatershedTile> tiles = new ConcurrentHashMap<>();
    /**
     * One lock per tile currently being solved.
     */
    private final Map<Long, Object> solving = new ConcurrentHashMap<>();
    private final AtomicLong solved = new AtomicLong();
    /**
     * Recency stamps for eviction. Memo hits reuse the current value, and misses advance it.
     */
    private final AtomicLong clock = new AtomicLong();

    private final ThreadLocal<TileMemo> memos = ThreadLocal.withInitial(TileMemo::new);
    /**
     * riverNear writes into its own sample, so it never overwrites a caller's RiverSample.
     */
    private final ThreadLocal<RiverSample> probes = ThreadLocal.withInitial(RiverSample::new);

    public WatershedEngine(LayeredTerrainNoise terrain, WatershedSettings settings) {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.meander = new MeanderWarp(terrain.worldSeed(), terrain);
        this.widths = new RiverWidths(terrain.worldSeed());

        // Landforms ask the river network before they place themselves.
        terrain.landforms().avoidRivers(this::riverNear);
    }

    /**
     * Whether the bank of a channel the <em>base</em> network carries lies within {@code radius} of a world column.
     *
     * <p>Brooks are left out: whether a brook draws depends on the landforms, which are the ones asking.
     */
    public boolean riverNear(double x, double z, double radius) {
        // Enough cells to cover the radius plus a margin, capped at the widest search answered exactly.
        int search = Math.min(maxSearchCells(), (int) Math.ceil(radius / settings.cellSize()) + 3);
        RiverSample sample = probes.get();
        // Channels are located in meander-warped coordinates, so the column is warped before
        // searching.
        return sampleRiver(meander.x(x, z), meander.z(x, z), search, sample, false) && sample.bankDistance() <= radius;
    }

    /** How far a brook keeps from a landform. */
    static final double BROOK_CLEARANCE = RiverCarver.MEANDER_REACH + 8.0;

    /** How far above the water the ground may stand where a brook starts. See {@link #springStart}. */
    static final float SPRING_RISE = 1.5f;

    /** How far down its segment a spring may move, as a fraction of the segment. */
    static final float SPRING_SHIFT = 0.75f;

    /** Steps taken across that fraction when looking for the spring. */
    private static final int SPRING_STEPS = 6;

    /** Ground height from which a source is meltwater. */
    static final float MELT_FROM = 125.0f;
    /** Upstream slope, over {@link #SPRING_SLOPE_RUN} blocks, from which a source is a spring. */
    static final float SPRING_SLOPE = 0.20f;
    static final double SPRING_SLOPE_RUN = 8.0;
    /** How far behind the source a pond's centre sits, as a fraction of its radius. */
    static final double POND_BEHIND = 0.7;

    /** How far below the ground at the source the head is drawn. */
    static final double HEAD_BELOW = 1.0;

    /** Sample points walked along a source reach. */
    private static final int HEAD_STEPS = 8;

    /** How far to either side of the centreline a source reach samples, so the head lies under a whole channel rather than the line of it. */
    private static final double HEAD_SIDE = 3.0;

    /** Points sampled around a pond's shore. */
    private static final int POND_SHORE_SAMPLES = 12;

    /** How far outside a pond's radius its shore is sampled. */
    private static final double POND_SHORE_MARGIN = 2.0;

    /** How far below the sampled ground the head is kept. */
    private static final double PATH_MARGIN = 0.75;

    /** How much a channel widens where it reaches the sea. */
    static final double MOUTH_FLARE = 2.0;

    /** How far past a mouth the sea is searched for. */
    static final double MOUTH_REACH = RiverCarver.MEANDER_REACH + 12.0;

    /** Step along each heading while searching for the sea. */
    private static final double MOUTH_STEP = 4.0;

    /** Headings tried from a mouth, alternating either side of the channel's own. */
    private static final int MOUTH_HEADINGS = 16;

    /** Ground this far above sea level ends the search along a heading. */
    private static final float MOUTH_SHORE = 2.0f;

    /** Multiplier packing the heading index above the run. */
    private static final float MOUTH_PACK = 1024.0f;

    /** How far past the first sea column the run is carried. */
    private static final double MOUTH_OVERSHOOT = 10.0;

    /** A brook's outlet: not yet walked. */
    static final byte BROOK_UNKNOWN = 0;
    /** It is drawn on its own. */
    static final byte BROOK_DRAWN = 1;
    /** Another water body or a landform meets it first. */
    static final byte BROOK_YIELDS = 2;

    /** Straight pieces each quadratic arc is drawn with. */
    private static final int CURVE_PIECES = 4;

    /** The height water is routed over at a cell; see {@link PriorityFlood}. */
    public static float routingHeight(long seed, int cellX, int cellZ, float ground, float seaLevel) {
        return PriorityFlood.routingHeight(seed, cellX, cellZ, ground, seaLevel);
    }

    public RiverWidths widths() {
        return widths;
    }

    public MeanderWarp meander() {
        return meander;
    }

    public WatershedSettings settings() {
        return settings;
    }

    public LayeredTerrainNoise terrain() {
        return terrain;
    }

    public int cachedTiles() {
        return tiles.size();
    }

    /** Tiles solved since construction, evicted or not. */
    public long tilesSolved() {
        return solved.get();
    }

    public boolean sampleRiver(double x, double z, RiverSample out) {
        // This throws if the configured default exceeds maxSearchCells.
        return sampleRiver(x, z, settings.searchCells(), out);
    }

    /**
     * The closest channel within {@code searchCells} cells of (x, z), or false when there is none. Cost is proportional to the square of that bound.
     */
    public boolean sampleRiver(double x, double z, int searchCells, RiverSample out) {
        return sampleRiver(x, z, searchCells, out, true);
    }

    /** The closest channel within {@code searchCells}; without {@code brooks} only the base network is considered. */
    private boolean sampleRiver(double x, double z, int searchCells, RiverSample out, boolean brooks) {
        Objects.requireNonNull(out, "out");
        // Wider searches would read cells past the apron and tile that maxSearchCells guarantees.
        if (searchCells < 1 || searchCells > maxSearchCells()) {
            throw new IllegalArgumentException("searchCells must be within 1.." + maxSearchCells() + ": " + searchCells);
        }

        TileMemo memo = memos.get();
        NearestChannel nearest = brooks ? memo.nearest : memo.trunkNearest;
        nearest.begin(x, z, out);
        visit(x, z, searchCells, nearest, memo, brooks);
        return nearest.found();
    }

    /** The widest {@code searchCells} the apron and tile around it still answer in full. */
    public int maxSearchCells() {
        return Math.min(settings.apronCells() - settings.fadeCells() - 1, settings.tileCells() - settings.fadeCells() - 1);
    }

    /**
     * Every drawn segment, brooks included, whose cell lies within {@code searchCells} of (x, z).
     *
     * @see #sampleRiver(double, double, int, RiverSample)
     */
    void visitSegments(double x, double z, int searchCells, SegmentVisitor visitor) {
        if (searchCells < 1 || searchCells > maxSearchCells()) {
            throw new IllegalArgumentException("searchCells must be within 1.." + maxSearchCells() + ": " + searchCells);
        }
        visit(x, z, searchCells, visitor, memos.get(), true);
    }

    private void visit(double x, double z, int search, SegmentVisitor visitor, TileMemo memo, boolean brooks) {
        int cell = settings.cellSize();
        int cellX = (int) Math.floor(x / cell);
        int cellZ = (int) Math.floor(z / cell);
        // Tiles whose fade band overlaps the window are visited too, because their weighted cells
        // can still draw inside it.
        int reach = search + settings.fadeCells() - 1;
        int tileCells = settings.tileCells();

        // floorDiv keeps negative cells in the right tile. Cell -1 with 64-cell tiles falls in
        // tile -1, not tile 0.
        for (int tz = Math.floorDiv(cellZ - reach, tileCells); tz <= Math.floorDiv(cellZ + reach, tileCells); tz++) {
            for (int tx = Math.floorDiv(cellX - reach, tileCells); tx <= Math.floorDiv(cellX + reach, tileCells); tx++) {
                WatershedTile tile = tile(tx, tz, memo);
                scan(tile, cellX, cellZ, search, visitor, memo, brooks);
            }
        }
    }

    private void scan(WatershedTile tile, int cellX, int cellZ, int search, SegmentVisitor visitor, TileMemo memo, boolean brooks) {
        int cell = settings.cellSize();
        int fade = settings.fadeCells();
        double threshold = brooks ? settings.brookThreshold() : settings.riverThreshold();
        double half = cell * 0.5;

        for (int z = cellZ - search; z <= cellZ + search; z++) {
            for (int x = cellX - search; x <= cellX + search; x++) {
                float weight = tile.weight(x, z, fade);
                if (weight <= 0.0f) {
                    continue;
                }
                int i = tile.index(x, z);
                byte direction = tile.downstream[i];
                if (direction == WatershedTile.OUTLET || !carries(tile, i, memo, brooks)) {
                    continue;
                }
                // flowing never returns less than the threshold, so a drawn column fails this test
                // only when a fade weight below 1 scales it down. With a threshold of 40 and a
                // weight of 0.9, the discharge is 36 and the column is skipped.
                double offered = flowing(tile, i, threshold);
                double discharge = offered * weight;
                if (discharge < threshold) {
                    continue;
                }
                double width = spread((double) x * cell + half, (double) z * cell + half, settings.width(discharge), tile.toSea[i], brooks);

                int dx = x + WatershedTile.DX[direction];
                int dz = z + WatershedTile.DZ[direction];
                int d = tile.index(dx, dz);
                double ax = x * cell + half;
                double az = z * cell + half;
                double bx = dx * cell + half;
                double bz = dz * cell + half;
                float levelA = tile.level[i];
                float levelB = tile.level[d];
                // The segment leaves the cell halfway to the downstream centre.
                double px = (ax + bx) * 0.5;
                double pz = (az + bz) * 0.5;
                float waterA = (levelA + levelB) * 0.5f;

                // The main upstream neighbour is the drawn one with the most accumulation.
                int main = -1;
                int mainAccumulation = 0;
                for (int k = 0; k < 8; k++) {
                    int ux = x + WatershedTile.DX[k];
                    int uz = z + WatershedTile.DZ[k];
                    int u = tile.index(ux, uz);
                    // Directions run round eight steps, so (k + 4) & 7 is the opposite one.
                    // Neighbour k feeds this cell when its own downstream points back, for example
                    // 1 against 5.
                    if (tile.downstream[u] == ((k + 4) & 7) && carries(tile, u, memo, brooks)
                            && flowing(tile, u, threshold) * weight >= threshold) {
                        // The strict comparison from 0 means ties keep the lower k, and a
                        // neighbour with no accumulation is never main.
                        if (tile.accumulation[u] > mainAccumulation) {
                            main = k;
                            mainAccumulation = tile.accumulation[u];
                        }
                    }
                }

                float bendB = junctionBend(tile, x, z, memo, brooks);
                // Where this cell is the next one's main upstream, the exit width is shared between the two.
                double widthB = tile.downstream[d] == WatershedTile.OUTLET || mainUpstream(tile, dx, dz, memo, brooks) != ((direction + 4) & 7)
                        ? width
                        : 0.5 * (width + drawnWidth(tile, dx, dz, threshold, weight, brooks));

                float spring;
                if (main < 0) {
                    // A source: a straight run from the cell centre, or from further down where a brook rises.
                    boolean rises = brooks && mainUpstream(tile, x, z, memo, true) < 0;
                    float start = rises && !tile.tarn(i) ? springStart(tile, i, ax, az, px, pz, levelA, waterA, memo) : 0.0f;
                    double startX = ax + (px - ax) * start;
                    double startZ = az + (pz - az) * start;
                    // Infinity marks a channel that is not a brook source, and adding run lengths
                    // keeps it infinite.
                    float startSpring = rises ? springAt(tile, i) : Float.POSITIVE_INFINITY;
                    spring = startSpring + (float) Math.hypot(px - startX, pz - startZ);
                    float startLevel = levelA + (waterA - levelA) * start;
                    RiverSource kind = RiverSource.NONE;
                    double lakeRadius = 0.0;
                    double lakeX = startX;
                    double lakeZ = startZ;
                    if (rises) {
                        // The start lies at most 0.75 of the way to the exit, so this run is at
                        // least a quarter of it.
                        double lakeRun = Math.hypot(px - startX, pz - startZ);
                        double ux = (px - startX) / lakeRun;
                        double uz = (pz - startZ) / lakeRun;
                        kind = sourceAt(tile, i, startX, startZ, ux, uz, memo);
                        if (kind != RiverSource.NONE) {
                            // This scales the pond radius by a factor from 0.8 to 1.2.
                            double variance = 0.8 + 0.4 * cellUnit(x, z);
                            lakeRadius = kind.radius * variance;
                            // The pond lies upstream of where the brook leaves it.
                            lakeX = startX - ux * lakeRadius * POND_BEHIND;
                            lakeZ = startZ - uz * lakeRadius * POND_BEHIND;
                        }
                        if (!tile.tarn(i)) {
                            // The shore check uses the pond radius scaled by 1 + kind.lobes.
                            startLevel = headLevel(tile, i, startX, startZ, px, pz, startLevel, waterA, lakeX, lakeZ, lakeRadius * (1.0 + kind.lobes), memo);
                        }
                    }
                    visitor.segment(startX, startZ, px, pz, startLevel, waterA, discharge, width, bendB * start, bendB, startSpring, spring);
                    if (kind != RiverSource.NONE) {
                        visitor.pond(lakeX, lakeZ, startLevel, lakeRadius, kind.ordinal(), discharge);
                    }
                } else {
                    int ux = x + WatershedTile.DX[main];
                    int uz = z + WatershedTile.DZ[main];
                    // An arc from the main upstream junction through the cell centre to the exit.
                    double entryX = 0.5 * (ax + ux * cell + half);
                    double entryZ = 0.5 * (az + uz * cell + half);
                    float entryLevel = (tile.level[tile.index(ux, uz)] + levelA) * 0.5f;
                    double entryWidth = 0.5 * (drawnWidth(tile, ux, uz, threshold, weight, brooks) + width);
                    spring = curve(visitor, entryX, entryZ, ax, az, px, pz, entryLevel, levelA, waterA, discharge, entryWidth, width, widthB,
                        junctionBend(tile, ux, uz, memo, brooks), apexBend(tile, x, z, memo, brooks), bendB, springRun(tile, ux, uz, memo, brooks));

                    // Tributaries run straight to the arc's midpoint.
                    double joinX = 0.25 * entryX + 0.5 * ax + 0.25 * px;
                    double joinZ = 0.25 * entryZ + 0.5 * az + 0.25 * pz;
                    for (int k = 0; k < 8; k++) {
                        if (k == main) {
                            continue;
                        }
                        int trX = x + WatershedTile.DX[k];
                        int trZ = z + WatershedTile.DZ[k];
                        int tr = tile.index(trX, trZ);
                        if (tile.downstream[tr] != ((k + 4) & 7) || !carries(tile, tr, memo, brooks)) {
                            continue;
                        }
                        double tributary = flowing(tile, tr, threshold) * weight;
                        if (tributary < threshold) {
                            continue;
                        }
                        float base = (tile.level[tr] + levelA) * 0.5f;
                        double originX = 0.5 * (ax + trX * cell + half);
                        double originZ = 0.5 * (az + trZ * cell + half);
                        float tributarySpring = springRun(tile, trX, trZ, memo, brooks);
                        visitor.segment(originX, originZ, joinX, joinZ, base, levelA, tributary,
                            spread((double) trX * cell + half, (double) trZ * cell + half, settings.width(tributary), tile.toSea[tr], brooks), 0.0f, 0.0f,
                            tributarySpring, tributarySpring + (float) Math.hypot(joinX - originX, joinZ - originZ));
                    }
                }

                // Only a channel whose next cell ends continues past this exit, into that cell's
                // centre.
                if (tile.downstream[d] != WatershedTile.OUTLET) {
                    continue;
                }
                // The channel ends in the next cell; a brook reaching the sea flares there.
                boolean sea = brooks && tile.toSea[d] == 0;
                double mouth = sea ? width * MOUTH_FLARE : width;
                // With the control at the midpoint of p and b, the arc is a straight run. The bend
                // halves along it to nothing at the end.
                float mouthSpring = curve(visitor, px, pz, (px + bx) * 0.5, (pz + bz) * 0.5, bx, bz, waterA, (waterA + levelB) * 0.5f, levelB,
                    discharge, widthB, (width + mouth) * 0.5, mouth, bendB, bendB * 0.5f, 0.0f, spring);
                if (sea) {
                    double heading = Math.atan2(bz - pz, bx - px);
                    float packed = mouthRun(tile, i, bx, bz, heading, memo);
                    // Unpacks turn * MOUTH_PACK + run. Turn 3 and run 22 pack to 3094 and unpack
                    // back to 3 and 22. The run has to stay below MOUTH_PACK for this split to
                    // hold.
                    int turn = (int) (packed / MOUTH_PACK);
                    float run = packed - turn * MOUTH_PACK;
                    if (run > 0.0f) {
                        double mouthHeading = heading + mouthTurn(turn);
                        visitor.segment(bx, bz, bx + Math.cos(mouthHeading) * run, bz + Math.sin(mouthHeading) * run, levelB, levelB, discharge, mouth, 0.0f, 0.0f,
                            mouthSpring, mouthSpring + run);
                    }
                }
            }
        }
    }

    /**
     * Accumulation below the threshold still counts as the threshold.
     */
    private static double flowing(WatershedTile tile, int i, double threshold) {
        return Math.max(tile.accumulation[i], threshold);
    }

    /**
     * Whether a column carries a drawn channel.
     *
     * <p>A trunk always does. With brooks, a river column does too unless its brook yields to something downstream.
     */
    private boolean carries(WatershedTile tile, int i, TileMemo memo, boolean brooks) {
        if (tile.trunk[i]) {
            return true;
        }
        // In trunk-only queries only trunks count.
        return brooks && tile.river[i] && !yields(tile, i, memo);
    }

    /**
     * Whether the brook at a column yields before it is drawn on its own.
     *
     * <p>Walked downstream within the tile and memoised back along the path, so every column on a walk shares the answer of the column it stopped on.
     */
    private boolean yields(WatershedTile tile, int start, TileMemo memo) {
        byte[] state = tile.brookState;
        int size = tile.size;
        // A walk adds each cell once before it stops, so size * size slots are enough only while
        // downstream links inside the tile form no cycle.
        int[] path = memo.path(size * size);
        int length = 0;
        int c = start;
        byte answer;
        for (;;) {
            byte known = state[c];
            if (known != BROOK_UNKNOWN) {
                answer = known;
                break;
            }
            path[length++] = c;
            byte d = tile.downstream[c];
            if (d == WatershedTile.OUTLET) {
                // A channel that ends in the sea is drawn. One that ends anywhere else yields to
                // whatever it runs into.
                answer = tile.toSea[c] == 0 ? BROOK_DRAWN : BROOK_YIELDS;
                break;
            }
            // Cells are indexed row by row, z * size + x. The step is applied to the row and
            // column separately.
            int next = (c / size + WatershedTile.DZ[d]) * size + (c % size + WatershedTile.DX[d]);
            if (nearLandform(tile, c, next)) {
                answer = BROOK_YIELDS;
                break;
            }
            // Running into a trunk, or into a column that is not a river, means the brook reaches
            // its end without yielding.
            if (!tile.river[next] || tile.trunk[next]) {
                answer = BROOK_DRAWN;
                break;
            }
            c = next;
        }
        // Every cell the walk passed gets the stopping cell's answer, so later walks through them
        // stop at once.
        for (int k = 0; k < length; k++) {
            state[path[k]] = answer;
        }
        return answer == BROOK_YIELDS;
    }

    /** Whether a landform touches the box around a step between two cells, widened by {@link #BROOK_CLEARANCE}. */
    private boolean nearLandform(WatershedTile tile, int from, int to) {
        int size = tile.size;
        int cell = settings.cellSize();
        double half = cell * 0.5;
        double ax = (double) (tile.originCellX + from % size) * cell + half;
        double az = (double) (tile.originCellZ + from / size) * cell + half;
        double dx = (double) (tile.originCellX + to % size) * cell + half;
        double dz = (double) (tile.originCellZ + to / size) * cell + half;
        return terrain.landforms().touches(Math.min(ax, dx) - BROOK_CLEARANCE, Math.min(az, dz) - BROOK_CLEARANCE,
            Math.max(ax, dx) + BROOK_CLEARANCE, Math.max(az, dz) + BROOK_CLEARANCE);
    }

    /** Draws a quadratic arc from a through control c to b as straight pieces; returns the spring distance at b. */
    private static float curve(SegmentVisitor visitor, double ax, double az, double cx, double cz, double bx, double bz, float levelA, float levelC,
        float levelB, double discharge, double widthA, double widthC, double widthB, float bendA, float bendC, float bendB, float springA) {
        double ox = ax;
        double oz = az;
        float olevel = levelA;
        float obend = bendA;
        float ospring = springA;
        for (int i = 1; i <= CURVE_PIECES; i++) {
            double t = (double) i / CURVE_PIECES;
            double u = 1.0 - t;
            double x = u * u * ax + 2.0 * u * t * cx + t * t * bx;
            double z = u * u * az + 2.0 * u * t * cz + t * t * bz;
            // The control point's level is reached halfway along.
            float level = t <= 0.5 ? levelA + (float) (2.0 * t) * (levelC - levelA) : levelC + (float) (2.0 * t - 1.0) * (levelB - levelC);
            float bend = t <= 0.5 ? bendA + (float) (2.0 * t) * (bendC - bendA) : bendC + (float) (2.0 * t - 1.0) * (bendB - bendC);
            // Width is taken at the middle of each piece.
            double t2 = (i - 0.5) / CURVE_PIECES;
            double width = t2 <= 0.5 ? widthA + 2.0 * t2 * (widthC - widthA) : widthC + (2.0 * t2 - 1.0) * (widthB - widthC);
            // Spring distance accumulates along the chords.
            float spring = ospring + (float) Math.hypot(x - ox, z - oz);
            visitor.segment(ox, oz, x, z, olevel, level, discharge, width, obend, bend, ospring, spring);
            ox = x;
            oz = z;
            olevel = level;
            obend = bend;
            ospring = spring;
        }
        return ospring;
    }

    /**
     * How far along the segment from a to b a brook rises, as a fraction of it, cached per cell.
     *
     * <p>Walks up to {@link #SPRING_SHIFT} of the segment in {@link #SPRING_STEPS} steps and stops at the first point where the ground stands no more than
     * {@link #SPRING_RISE} above the water; failing that, the point where it stands lowest.
     */
    private float springStart(WatershedTile tile, int i, double ax, double az, double bx, double bz, float levelA, float levelB, TileMemo memo) {
        byte known = tile.spring[i];
        if (known != 0) {
            // The cache holds the step plus one so that 0 can mean not yet walked. A stored 3 is
            // step 2, which reads back as 0.75 * 2 / 6 = 0.25 of the segment.
            return SPRING_SHIFT * (known - 1) / (float) SPRING_STEPS;
        }
        int step = 0;
        double min = Double.POSITIVE_INFINITY;
        for (int s = 0; s <= SPRING_STEPS; s++) {
            float t = SPRING_SHIFT * s / (float) SPRING_STEPS;
            double x = ax + (bx - ax) * t;
            double z = az + (bz - az) * t;
            // This is the ground above the water at this point along the straight segment.
            double depth = groundUnder(x, z, memo) - (levelA + (levelB - levelA) * t);
            if (depth < min) {
                min = depth;
                step = s;
            }
            // The first point within SPRING_RISE wins, even if a later point lies lower.
            if (depth <= SPRING_RISE) {
                step = s;
                break;
            }
        }
        tile.spring[i] = (byte) (step + 1);
        return SPRING_SHIFT * step / (float) SPRING_STEPS;
    }

    /**
     * The run a mouth may draw into the sea, packed as {@code turn * MOUTH_PACK + run}, or 0 when no sea lies within {@link #MOUTH_REACH} or the mouth
     * already stands in it. Cached per cell.
     */
    private float mouthRun(WatershedTile tile, int i, double bx, double bz, double heading, TileMemo memo) {
        // Only non-negative values are cached answers.
        short known = tile.mouth[i];
        if (known >= 0) {
            return known;
        }
        float sea = terrain.profile().seaLevel();
        float result = 0.0f;
        // A mouth already under the sea draws no run.
        if (!WatershedTile.underSea(groundUnder(bx, bz, memo), sea)) {
            // The nearest sea any heading reaches wins.
            double nearest = Double.POSITIVE_INFINITY;
            for (int k = 0; k < MOUTH_HEADINGS; k++) {
                double h = heading + mouthTurn(k);
                // Once a heading finds sea, the other headings stop searching at that distance. On
                // a tie, the earlier heading is kept.
                for (double d = MOUTH_STEP; d <= MOUTH_REACH && d < nearest; d += MOUTH_STEP) {
                    float ground = groundUnder(bx + Math.cos(h) * d, bz + Math.sin(h) * d, memo);
                    if (WatershedTile.underSea(ground, sea)) {
                        nearest = d;
                        result = k * MOUTH_PACK + (float) (d + MOUTH_OVERSHOOT);
                        break;
                    }
                    // Ground rising above the shore ends this heading.
                    if (ground > sea + MOUTH_SHORE) {
                        break;
                    }
                }
            }
        }
        // The short cast drops any fraction of the run, and the next read returns this same
        // truncated value. The largest pack, fifteen turns of 1024 plus the run, still fits in a
        // short.
        tile.mouth[i] = (short) result;
        return (short) result;
    }

    private static double mouthTurn(int k) {
        // Alternating sides, widening outward in steps of an eighth of a half turn.
        int turn = ((k + 1) / 2) * ((k & 1) == 1 ? 1 : -1);
        return turn * (Math.PI / 8.0);
    }

    /** The routing ground under a meander-warped position. */
    private float groundUnder(double x, double z, TileMemo memo) {
        meander.unwarp(x, z, memo.point);
        return (float) terrain.routingGround(memo.point[0], memo.point[1]);
    }

    /** What a brook rises from, decided once per cell and cached in the tile. */
    private RiverSource sourceAt(WatershedTile tile, int i, double px, double pz, double ux, double uz, TileMemo memo) {
        // The low four bits hold the ordinal plus one, and 0 means not decided yet.
        int held = tile.source[i] & WatershedTile.SOURCE_KIND;
        if (held != 0) {
            return RiverSource.of(held - 1);
        }
        RiverSource kind;
        if (tile.tarn(i)) {
            kind = RiverSource.NONE;
        } else {
            float ground = groundUnder(px, pz, memo);
            float behind = groundUnder(px - ux * SPRING_SLOPE_RUN, pz - uz * SPRING_SLOPE_RUN, memo);
            if (ground >= MELT_FROM) {
                kind = RiverSource.MELT;
            } else if ((behind - ground) / SPRING_SLOPE_RUN >= SPRING_SLOPE) {
                // Steep ground upstream.
                kind = RiverSource.SPRING;
            } else {
                // Flat ground: lake or marsh, picked per cell.
                int cellX = tile.originCellX + i % tile.size;
                int cellZ = tile.originCellZ + i / tile.size;
                // Shifted and scaled arguments draw a value apart from the cellUnit(x, z) that
                // sizes this same cell's pond.
                kind = cellUnit(cellX * 31 + 7, cellZ * 17 + 3) < 0.5 ? RiverSource.LAKE : RiverSource.MARSH;
                // No lake or marsh where a landform would meet it.
                double reach = kind.radius * 1.2 + BROOK_CLEARANCE * 0.25;
                if (terrain.landforms().touches(px - reach, pz - reach, px + reach, pz + reach)) {
                    kind = RiverSource.SPRING;
                }
            }
        }
        // Replaces the low seven bits and keeps the rest. The read above takes only the low four,
        // so the ordinal plus one must fit there, with 0 left to mean not decided.
        tile.source[i] = (byte) ((tile.source[i] & ~0x7F) | (kind.ordinal() + 1));
        return kind;
    }

    /**
     * The water level at a source, raised from {@code waterA} as far as the ground along the reach and around any pond's shore allows. The rise is cached
     * per cell.
     */
    private float headLevel(WatershedTile tile, int i, double ax, double az, double bx, double bz, float waterA, float waterB, double lakeX, double lakeZ,
        double lakeRadius, TileMemo memo) {
        short known = tile.headRise[i];
        if (known >= 0) {
            return waterA + known / WatershedTile.HEAD_RISE_UNIT;
        }
        double run = Math.hypot(bx - ax, bz - az);
        // These are perpendicular offsets of HEAD_SIDE blocks either side of the reach.
        double px = -(bz - az) / run * HEAD_SIDE;
        double pz = (bx - ax) / run * HEAD_SIDE;
        double fill = groundUnder(ax, az, memo) - HEAD_BELOW;
        // The water graded from the head to waterB must stay under the ground along the reach.
        for (int s = 1; s < HEAD_STEPS; s++) {
            double t = (double) s / HEAD_STEPS;
            double x = ax + (bx - ax) * t;
            double z = az + (bz - az) * t;
            double ground = Math.min(groundUnder(x, z, memo),
                Math.min(groundUnder(x + px, z + pz, memo), groundUnder(x - px, z - pz, memo)));
            // Water graded linearly from a head h down to waterB stands at (1 - t) * h + t *
            // waterB, and keeping that at or below ground minus the margin bounds h. At t = 0.5,
            // ground 70 and waterB 64, the bound is (70 - 0.75 - 32) / 0.5 = 74.5.
            fill = Math.min(fill, (ground - PATH_MARGIN - t * waterB) / (1.0 - t));
        }
        // And under the ground around the pond's shore.
        if (lakeRadius > 0.0) {
            for (int s = 0; s < POND_SHORE_SAMPLES; s++) {
                double angle = s * 2.0 * Math.PI / POND_SHORE_SAMPLES;
                double rim = lakeRadius + POND_SHORE_MARGIN;
                fill = Math.min(fill, groundUnder(lakeX + Math.cos(angle) * rim, lakeZ + Math.sin(angle) * rim, memo) - PATH_MARGIN);
            }
        }
        // Stored in 64ths of a block, floored, never below zero and capped at the short range. A
        // rise of 96 reads back as 1.5 blocks. Only non-negative values count as cached, so the
        // cap bounds the rise just under 512 blocks.
        int rise = (int) Math.min(32767.0, Math.floor(Math.max(0.0, fill - waterA) * WatershedTile.HEAD_RISE_UNIT));
        tile.headRise[i] = (short) rise;
        return waterA + rise / WatershedTile.HEAD_RISE_UNIT;
    }

    /** A deterministic value in [0, 1) per cell and world seed. */
    private double cellUnit(int cellX, int cellZ) {
        long bits = terrain.worldSeed() ^ 0x500CE5L ^ cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL;
        bits = (bits ^ (bits >>> 31)) * 0xBF58476D1CE4E5B9L;
        bits = (bits ^ (bits >>> 29)) * 0x94D049BB133111EBL;
        bits ^= bits >>> 32;
        // The top 53 mixed bits, scaled by 2^-53, give a value in [0, 1).
        return (bits >>> 11) * 0x1.0p-53;
    }

    /** The spring distance where a brook leaves its source cell, or infinity when the cell is not a brook's source. */
    private float springRun(WatershedTile tile, int cx, int cz, TileMemo memo, boolean brooks) {
        if (!brooks || mainUpstream(tile, cx, cz, memo, true) >= 0) {
            return Float.POSITIVE_INFINITY;
        }
        int i = tile.index(cx, cz);
        byte direction = tile.downstream[i];
        if (direction == WatershedTile.OUTLET) {
            return Float.POSITIVE_INFINITY;
        }
        int cell = settings.cellSize();
        double half = cell * 0.5;
        double ax = (double) cx * cell + half;
        double az = (double) cz * cell + half;
        // This exit point matches the one scan draws: halfway toward the downstream centre.
        double bx = ax + WatershedTile.DX[direction] * half;
        double bz = az + WatershedTile.DZ[direction] * half;
        float levelA = tile.level[i];
        float levelB = (levelA + tile.level[tile.index(cx + WatershedTile.DX[direction], cz + WatershedTile.DZ[direction])]) * 0.5f;
        float start = tile.tarn(i) ? 0.0f : springStart(tile, i, ax, az, bx, bz, levelA, levelB, memo);
        // This equals the spring distance scan reaches at the exit: the source's start distance
        // plus the run from the spring start to the exit.
        return springAt(tile, i) + (float) ((1.0 - start) * Math.hypot(bx - ax, bz - az));
    }

    /** The spring distance a source starts at: tarns start a fixed distance in. */
    private static float springAt(WatershedTile tile, int i) {
        return tile.tarn(i) ? 6.0f : 0.0f;
    }

    private double drawnWidth(WatershedTile tile, int cx, int cz, double threshold, float weight, boolean brooks) {
        int cell = settings.cellSize();
        double half = cell * 0.5;
        int i = tile.index(cx, cz);
        double discharge = flowing(tile, i, threshold) * weight;
        return spread((double) cx * cell + half, (double) cz * cell + half, settings.width(discharge), tile.toSea[i], brooks);
    }

    /** How far a widened reach keeps from any landform. */
    private static final double SPREAD_CLEARANCE = 36.0 + BROOK_CLEARANCE;

    /**
     * The width a reach is drawn at: widened by {@link RiverWidths} when brooks are drawn and the reach is wider than six blocks, unless a landform lies
     * within {@link #SPREAD_CLEARANCE}.
     */
    private double spread(double x, double z, double width, short toSea, boolean brooks) {
        // Only reaches in brook queries that are wider than six blocks are widened.
        if (!brooks || width <= RiverWidths.WIDEN_FROM) {
            return width;
        }
        double spread = widths.widen(x, z, width, toSea);
        if (spread <= width) {
            return width;
        }
        if (terrain.landforms().touches(x - SPREAD_CLEARANCE, z - SPREAD_CLEARANCE, x + SPREAD_CLEARANCE, z + SPREAD_CLEARANCE)) {
            return width;
        }
        return spread;
    }

    /** The direction of the drawn upstream neighbour with the most accumulation, or -1 when there is none. */
    private int mainUpstream(WatershedTile tile, int cx, int cz, TileMemo memo, boolean brooks) {
        int main = -1;
        int mainAccumulation = 0;
        for (int k = 0; k < 8; k++) {
            int ux = cx + WatershedTile.DX[k];
            int uz = cz + WatershedTile.DZ[k];
            int u = tile.index(ux, uz);
            // Unlike the choice in scan, this applies no fade-weight test. The main chosen there
            // and this answer can therefore differ in a faded cell.
            if (tile.downstream[u] == ((k + 4) & 7) && carries(tile, u, memo, brooks) && tile.accumulation[u] > mainAccumulation) {
                main = k;
                mainAccumulation = tile.accumulation[u];
            }
        }
        return main;
    }

    /** The curvature of the arc through a cell's centre, from its main upstream junction to its exit, per block. */
    private float apexBend(WatershedTile tile, int cx, int cz, TileMemo memo, boolean brooks) {
        int i = tile.index(cx, cz);
        byte direction = tile.downstream[i];
        if (direction == WatershedTile.OUTLET || !carries(tile, i, memo, brooks)) {
            return 0.0f;
        }
        int main = mainUpstream(tile, cx, cz, memo, brooks);
        if (main < 0) {
            return 0.0f;
        }
        // In cell units, centred on the cell.
        double ax = WatershedTile.DX[main] * 0.5;
        double az = WatershedTile.DZ[main] * 0.5;
        double bx = WatershedTile.DX[direction] * 0.5;
        double bz = WatershedTile.DZ[direction] * 0.5;
        // The arc is taken in cell units, then divided by the cell size to give curvature per
        // block. A straight pass, with the entry opposite the exit, gives 0.
        return bend(ax, az, 0.0, 0.0, bx, bz, 0.5) / settings.cellSize();
    }

    /**
     * The bend at the junction where a cell's channel leaves it: the mean of the two apex bends either side when the channel continues, half this cell's
     * when it ends, and none when it joins another as a tributary.
     */
    private float junctionBend(WatershedTile tile, int cx, int cz, TileMemo memo, boolean brooks) {
        int i = tile.index(cx, cz);
        byte direction = tile.downstream[i];
        if (direction == WatershedTile.OUTLET) {
            return 0.0f;
        }
        float here = apexBend(tile, cx, cz, memo, brooks);
        int dx = cx + WatershedTile.DX[direction];
        int dz = cz + WatershedTile.DZ[direction];
        if (tile.downstream[tile.index(dx, dz)] == WatershedTile.OUTLET) {
            return here * 0.5f;
        }
        // A cell that is not the next one's main feeder joins it as a tributary and carries no
        // bend.
        if (mainUpstream(tile, dx, dz, memo, brooks) != ((direction + 4) & 7)) {
            return 0.0f;
        }
        return (here + apexBend(tile, dx, dz, memo, brooks)) * 0.5f;
    }

    /**
     * The signed curvature of a quadratic Bezier at {@code t}.
     */
    static float bend(double ax, double az, double cx, double cz, double bx, double bz, double t) {
        double u = 1.0 - t;
        double dx = 2.0 * (u * (cx - ax) + t * (bx - cx));
        double dz = 2.0 * (u * (cz - az) + t * (bz - cz));
        double ddx = 2.0 * (ax - 2.0 * cx + bx);
        double ddz = 2.0 * (az - 2.0 * cz + bz);
        double speed = Math.sqrt(dx * dx + dz * dz);
        // A vanishing derivative has no defined curvature, so it counts as straight.
        if (speed < 1.0e-9) {
            return 0.0f;
        }
        // The sign follows the cross product of the derivatives, so left and right turns differ in
        // sign.
        return (float) ((dx * ddz - dz * ddx) / (speed * speed * speed));
    }

    private static final class NearestChannel implements SegmentVisitor {
        private double x;
        private double z;
        private RiverSample out;
        private float best;

        void begin(double x, double z, RiverSample out) {
            this.x = x;
            this.z = z;
            this.out = out;
            this.best = Float.POSITIVE_INFINITY;
        }

        boolean found() {
            // The output buffer is dropped here, so each query has to call begin again before
            // visiting.
            out = null; // Don't pin a caller's buffer between queries.
            return best != Float.POSITIVE_INFINITY;
        }

        @Override
        public void segment(double ax, double az, double bx, double bz, float levelA, float levelB, double discharge, double width, float bendA, float bendB,
            float springA, float springB) {
            double dx = bx - ax;
            double dz = bz - az;
            double lengthSq = dx * dx + dz * dz;
            double t = Math.clamp(((x - ax) * dx + (z - az) * dz) / lengthSq, 0.0, 1.0);

            double cx = ax + t * dx;
            double cz = az + t * dz;
            double px = x - cx;
            double pz = z - cz;
            double distance = Math.sqrt(px * px + pz * pz);
            // The bank distance is negative inside the channel.
            float bank = (float) (distance - width * 0.5);
            // The comparison is strict, so an earlier segment keeps a tie.
            if (bank >= best) {
                return;
            }

            best = bank;
            double length = Math.sqrt(lengthSq);
            out.distance = (float) distance;
            out.channelX = cx;
            out.channelZ = cz;
            out.width = (float) width;
            out.waterLevel = levelA + (float) t * (levelB - levelA);
            out.discharge = (float) discharge;
            out.flowX = (float) (dx / length);
            out.flowZ = (float) (dz / length);
        }
    }

    /** The solved tile at a tile coordinate, through this thread's memo. */
    WatershedTile tile(int tileX, int tileZ) {
        return tile(tileX, tileZ, memos.get());
    }

    private WatershedTile tile(int tileX, int tileZ, TileMemo memo) {
        long key = WatershedTile.key(tileX, tileZ);
        for (int i = 0; i < MEMO_SLOTS; i++) {
            WatershedTile remembered = memo.tiles[i];
            // A memo hit stamps the current clock without advancing it. Only misses move the
            // clock.
            if (remembered != null && memo.keys[i] == key) {
                remembered.lastUsed = clock.get();
                return remembered;
            }
        }

        WatershedTile tile = tiles.get(key);
        if (tile == null) {
            tile = solveOnce(key, tileX, tileZ);
        }

        // Recency for eviction, then the next memo slot in turn.
        tile.lastUsed = clock.incrementAndGet();
        // Slots are replaced round-robin. A memo can keep using a tile after the map has evicted
        // it.
        memo.keys[memo.next] = key;
        memo.tiles[memo.next] = tile;
        memo.next = (memo.next + 1) % MEMO_SLOTS;
        return tile;
    }

    /** One solve per tile no matter how many threads miss it together; the rest wait and take the result. */
    private WatershedTile solveOnce(long key, int tileX, int tileZ) {
        // Threads missing the same key together get the same lock object, so only the first one
        // solves.
        Object lock = solving.computeIfAbsent(key, ignored -> new Object());
        try {
            synchronized (lock) {
                // A thread that waited here finds the tile the previous holder stored.
                WatershedTile existing = tiles.get(key);
                if (existing != null) {
                    return existing;
                }

                WatershedTile fresh = new WatershedTile(tileX, tileZ, settings);
                PriorityFlood.solve(terrain, settings, meander, widths, fresh);
                solved.incrementAndGet();
                fresh.lastUsed = clock.incrementAndGet();

                // This also covers a solve that stored the key under a different lock object.
                WatershedTile raced = tiles.putIfAbsent(key, fresh);
                if (raced != null) {
                    return raced;
                }
                // The fresh tile carries the newest clock, so it is the last candidate for
                // eviction.
                evictBeyondLimit();
                return fresh;
            }
        } finally {
            // This removes the entry only while it still maps to this lock.
            solving.remove(key, lock);
        }
    }

    /**
     * Discards least-recently-used tiles once the cache outgrows its budget.
     *
     * <p>A tile evicted here is solved again when next asked for.
     */
    private void evictBeyondLimit() {
        // Each removal scans every cached tile for the oldest stamp.
        while (tiles.size() > settings.maxCachedTiles()) {
            Map.Entry<Long, WatershedTile> oldest = null;
            for (Map.Entry<Long, WatershedTile> entry : tiles.entrySet()) {
                if (oldest == null || entry.getValue().lastUsed < oldest.getValue().lastUsed) {
                    oldest = entry;
                }
            }
            if (oldest == null) {
                return;
            }
            // This removes the tile only if the key still maps to the tile found.
            tiles.remove(oldest.getKey(), oldest.getValue());
        }
    }

    /** Per-thread state: recently used tiles, the nearest-channel sinks and scratch buffers. */
    private static final class TileMemo {
        final NearestChannel nearest = new NearestChannel();
        /** A separate sink for trunk-only queries. */
        final NearestChannel trunkNearest = new NearestChannel();
        final long[] keys = new long[MEMO_SLOTS];
        final WatershedTile[] tiles = new WatershedTile[MEMO_SLOTS];
        int next;
        /** Scratch for unwarped positions. */
        final double[] point = new double[2];
        /**
         * Grows to the largest tile seen and is never shrunk.
         */
        private int[] path = new int[0];

        int[] path(int cells) {
            if (path.length < cells) {
                path = new int[cells];
            }
            return path;
        }
    }
}
