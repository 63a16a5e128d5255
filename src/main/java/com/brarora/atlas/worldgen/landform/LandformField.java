package com.brarora.atlas.worldgen.landform;

import com.brarora.atlas.worldgen.river.MeanderWarp;
import com.brarora.atlas.worldgen.river.WatershedEngine;
import com.brarora.atlas.worldgen.terrain.TerrainProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The placement of landforms (enclaves, rifts, mushroom islands, volcanoes, calderas and tarns), drawn
 * from the seed alone.
 *
 * <p>Every kind owns a grid of its own size. A cell's hash draws whether a site rises and where it
 * stands inside the cell, and the terrain probe surveys the ground, throwing the site out when that
 * ground will not hold it. The sites reaching an index window are gathered once and applied in a fixed
 * order.</p>
 */
public final class LandformField {

    /** Size of an index window, in blocks. */
    static final int INDEX = 256;

    /** Cell size of the enclave grid. */
    static final int ENCLAVE_GRID = 2048;

    /** Cell size of the rift grid. */
    static final int RIFT_GRID = 1536;

    /** Cell size of the mushroom-island grid. */
    static final int ISLAND_GRID = 2048;

    /** Cell size of the volcano grid. */
    static final int VOLCANO_GRID = 3072;

    /** Cell size of the tarn grid. */
    static final int TARN_GRID = 640;

    /** Size of a watershed cell, in blocks. */
    public static final int DRAINAGE_CELL = 32;

    /** Search reach around enclave sites. */
    private static final double ENCLAVE_REACH = 250;

    /** Search reach around rift sites. */
    private static final double RIFT_REACH = 870;

    /** Search reach around mushroom-island sites. */
    private static final double ISLAND_REACH = 800;

    /** Search reach around volcanic sites. */
    private static final double VOLCANO_REACH = 720;

    /** Search reach around tarn sites. */
    private static final double TARN_REACH = 170;

    /** Share of enclave cells that draw a site. */
    private static final double ENCLAVE_CHANCE = 0.55;

    /** Share of rift cells that draw a site. */
    private static final double RIFT_CHANCE = 0.45;

    /** Share of island cells that draw a site. */
    private static final double ISLAND_CHANCE = 0.70;

    /** Share of volcanic cells that draw a site. */
    private static final double VOLCANO_CHANCE = 0.70;

    /** Share of tarn cells that draw a site. */
    private static final double TARN_CHANCE = 0.85;

    /** Places a volcanic cell tries. */
    private static final int VOLCANO_TRIES = 10;

    /** Extra places an enclave or rift tries when a river is in the way. */
    private static final int RIVER_RETRIES = 4;

    /** Extra places a volcanic cell tries once a river was in the way. */
    private static final int VOLCANO_RIVER_RETRIES = 10;

    /** Share of volcanic sites that are volcanoes rather than calderas. */
    private static final double ACTIVE_SHARE = 0.55;

    private static final int TARN_STRIDE = 7;

    /** Mountain mask a tarn outlet needs. */
    private static final float TARN_MOUNTAIN = 0.5f;

    /** Whether tarns are placed. */
    public static final boolean TARNS = false;

    /** Lowest tarn level above the sea. */
    private static final double TARN_ABOVE_SEA = 55;

    /** Height of a tarn's level above its creek floor. */
    private static final double OUTLET_STEP = 0.9;

    /** Samples taken along the channel joining a basin to its source cell. */
    private static final int LINK_SAMPLES = 3;

    /** Half width of the band the joining channel is found in. */
    private static final double LINK_WIDTH = 12;

    /** Spacing of the joining channel's across-samples. */
    private static final double LINK_STEP = 1.5;

    /** Room a tarn's shore keeps from the creek course. */
    private static final double COURSE_CLEARANCE = 4;

    /** Samples taken along each leg of the creek when clearing a site against the flow. */
    private static final int COURSE_SAMPLES = 8;

    /** Room a tarn keeps from the creek's outlet cell, beyond the basin's own reach. */
    private static final double CREEK_CLEARANCE = 14;

    /**
     * The eight neighbours of a watershed cell in rotational order, so opposite directions differ by
     * four.
     */
    private static final int[] NEIGHBOUR_X = {1, 1, 0, -1, -1, -1, 0, 1};

    /**
     * Paired index by index with NEIGHBOUR_X; direction 0 is +x and direction 2 is +z.
     */
    private static final int[] NEIGHBOUR_Z = {0, 1, 1, 1, 0, -1, -1, -1};

    /** One salt per kind: the hashes of the kinds run independent. */
    private static final long SALT_ENCLAVE = 0x7e01_0005L;

    private static final long SALT_RIFT = 0x7e01_0006L;

    private static final long SALT_ISLAND = 0x7e01_0007L;

    private static final long SALT_VOLCANO = 0x7e01_0008L;

    private static final long SALT_TARN = 0x7e01_0009L;

    /**
     * Shared by every empty lookup, so it must never be written. As the toArray argument it is
     * empty, so toArray makes a new array of the right size.
     */
    private static final Landform[] NO_LANDFORMS = new Landform[0];

    /** A rift without pools. */
    private static final double[] NO_POOLS = new double[0];

    /** Spacing of the pool slots along a rift. */
    private static final double RIFT_POOL_STEP = 45;

    /** Share of pool slots that draw a pool. */
    private static final double RIFT_POOL_CHANCE = 0.45;

    /** Largest spread of floor heights under a pool. */
    private static final double RIFT_POOL_LEVEL = 1.1;

    /** Spacing of the samples a rift is checked against rivers and great landforms at. */
    private static final double RIFT_RIVER_STEP = 24;

    /** Room a rift keeps from rivers and great landforms beyond its half width. */
    private static final double RIFT_RIVER_CLEARANCE = 24;

    /** Shortest clear span kept as a rift. */
    private static final double MIN_RIFT_LENGTH = 300;

    /**
     * The order landforms are applied in: islands, then volcanoes and calderas, tarns, rifts and
     * enclaves last.
     */
    private static final Comparator<Landform> ORDER = Comparator.comparingInt(landform -> switch (landform.kind()) {
        // Sorted ascending, so a landform with a higher rank is applied later in shape. List.sort
        // is stable, so equal ranks keep the order collect found them in.
        case ENCLAVE -> 4;
        case RIFT -> 3;
        case TARN -> 2;
        case VOLCANO, CALDERA -> 1;
        case MUSHROOM_ISLAND -> 0;
        case NONE -> 5;
    });

    private final long seed;

    private final double sea;

    private final TerrainProbe probe;

    private final LandformNoise noise;

    private final SiteGrid<Landform[]> enclaves;

    private final SiteGrid<Landform[]> rifts;

    private final SiteGrid<Landform[]> islands;

    private final SiteGrid<Landform[]> volcanoes;

    /**
     * Raw candidates; tarns holds those keepTarn lets through.
     */
    private final SiteGrid<Landform[]> tarnCandidates;

    private final SiteGrid<Landform[]> tarns;

    private final SiteGrid<Landform[]> index;

    private final MeanderWarp meander;

    /**
     * Caps a volcano's height and a caldera's lip 12 blocks below it.
     */
    private final double maxSurface;

    /**
     * One scratch pair per thread for meander.unwarp, shared by tarn, courseNear and linkFloor.
     * Each caller reads it before the next unwarp.
     */
    private final ThreadLocal<double[]> points = ThreadLocal.withInitial(() -> new double[2]);

    /** The rivers landforms keep clear of, once bound by {@link #avoidRivers}. */
    private volatile @Nullable RiverProbe rivers;

    /**
     * @param seed    the world seed
     * @param profile the terrain levels
     * @param probe   the terrain probe
     */
    public LandformField(long seed, TerrainProfile profile, TerrainProbe probe) {
        this.seed = seed;
        this.sea = profile.seaLevel();
        this.probe = Objects.requireNonNull(probe, "probe");
        this.noise = new LandformNoise(seed);
        this.enclaves = new SiteGrid<>(ENCLAVE_GRID, this::surveyEnclave);
        this.rifts = new SiteGrid<>(RIFT_GRID, this::surveyRift);
        this.islands = new SiteGrid<>(ISLAND_GRID, this::surveyIsland);
        this.volcanoes = new SiteGrid<>(VOLCANO_GRID, this::surveyVolcano);
        this.tarnCandidates = new SiteGrid<>(TARN_GRID, this::surveyTarn);
        this.tarns = new SiteGrid<>(TARN_GRID, this::keepTarn);
        this.index = new SiteGrid<>(INDEX, this::gather);
        this.meander = new MeanderWarp(seed, probe);
        this.maxSurface = profile.maxSurface();
    }

    /** The noise the landforms are shaped with. */
    public LandformNoise noise() {
        return noise;
    }

    /** Binds the rivers landforms keep clear of; only the first probe bound is kept. */
    public void avoidRivers(RiverProbe probe) {
        // Sites surveyed before a probe is bound see no rivers, since riverNear is false until
        // then.
        if (this.rivers == null) {
            this.rivers = Objects.requireNonNull(probe, "probe");
        }
    }

    /** Whether a bound river runs within reach of a point: never, before one is bound. */
    private boolean riverNear(double x, double z, double reach) {
        // Read once, so the null test and the call use the same probe.
        RiverProbe traced = this.rivers;

        return traced != null && traced.riverNear(x, z, reach);
    }

    /** Shapes the landforms near a column into {@code out}, starting from the terrain height. */
    public void shape(double x, double z, double terrainHeight, LandformShape out) {
        out.begin(terrainHeight);

        for (Landform landform : near(x, z)) {
            landform.shape(x, z, out, noise);
        }
    }

    /** The kept tarns whose source cell lies within a window. */
    public List<Landform.Tarn> tarnsWithin(double minX, double minZ, double maxX, double maxZ) {
        List<Landform.Tarn> found = new ArrayList<>();
        int firstZ = (int) Math.floor(minZ / TARN_GRID);
        int lastZ = (int) Math.floor(maxZ / TARN_GRID);
        int firstX = (int) Math.floor(minX / TARN_GRID);
        int lastX = (int) Math.floor(maxX / TARN_GRID);

        for (int sz = firstZ; sz <= lastZ; sz++) {
            for (int sx = firstX; sx <= lastX; sx++) {
                Landform[] kept = tarns.site(sx, sz);

                if (kept != null) {
                    for (Landform landform : kept) {
                        if (landform instanceof Landform.Tarn tarn) {
                            double atX = (tarn.sourceCellX() + 0.5) * DRAINAGE_CELL;
                            double atZ = (tarn.sourceCellZ() + 0.5) * DRAINAGE_CELL;

                            // The window's last block counts whole, so a centre at maxX + 0.5 is
                            // kept. A source cell 3 is centred at 112.
                            if (atX < minX || atX > maxX + 1 || atZ < minZ || atZ > maxZ + 1) {
                                continue;
                            }

                            found.add(tarn);
                        }
                    }
                }
            }
        }

        return found;
    }

    /** The landforms indexed for the window holding a point, in the order they are applied. */
    public Landform[] near(double x, double z) {
        // floorDiv keeps negative blocks in the window below: x = -0.5 floors to -1, giving window
        // -1, where plain division would give 0.
        Landform[] window = index.site(
                Math.floorDiv((int) Math.floor(x), INDEX),
                Math.floorDiv((int) Math.floor(z), INDEX));

        return window == null ? NO_LANDFORMS : window;
    }

    /** Whether any landform's shaping reaches a window. */
    public boolean touches(double minX, double minZ, double maxX, double maxZ) {
        int firstZ = Math.floorDiv((int) Math.floor(minZ), INDEX);
        int lastZ = Math.floorDiv((int) Math.floor(maxZ), INDEX);
        int firstX = Math.floorDiv((int) Math.floor(minX), INDEX);
        int lastX = Math.floorDiv((int) Math.floor(maxX), INDEX);

        for (int cz = firstZ; cz <= lastZ; cz++) {
            for (int cx = firstX; cx <= lastX; cx++) {
                Landform[] window = index.site(cx, cz);

                if (window == null) {
                    continue;
                }

                for (Landform landform : window) {
                    // The +1 turns the inclusive last block into an exclusive edge: 0 to 15 tests
                    // 0 to 16.
                    if (landform.touches(minX, minZ, maxX + 1, maxZ + 1)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /** Every distinct landform a window's shaping reaches. */
    public List<Landform> within(double minX, double minZ, double maxX, double maxZ) {
        List<Landform> found = new ArrayList<>();
        int firstZ = Math.floorDiv((int) Math.floor(minZ), INDEX);
        int lastZ = Math.floorDiv((int) Math.floor(maxZ), INDEX);
        int firstX = Math.floorDiv((int) Math.floor(minX), INDEX);
        int lastX = Math.floorDiv((int) Math.floor(maxX), INDEX);

        for (int cz = firstZ; cz <= lastZ; cz++) {
            for (int cx = firstX; cx <= lastX; cx++) {
                Landform[] window = index.site(cx, cz);

                if (window == null) {
                    continue;
                }

                for (Landform landform : window) {
                    // A landform sits in every window it reaches, so repeats are dropped by
                    // equals.
                    if (landform.touches(minX, minZ, maxX + 1, maxZ + 1) && !found.contains(landform)) {
                        found.add(landform);
                    }
                }
            }
        }

        return found;
    }

    /** Every site reaching an index window, sorted for shaping; {@code null} where nothing reaches. */
    private Landform @Nullable [] gather(int windowX, int windowZ) {
        double minX = windowX * (double) INDEX;
        double minZ = windowZ * (double) INDEX;
        double maxX = minX + INDEX;
        double maxZ = minZ + INDEX;
        List<Landform> found = new ArrayList<>(4);
        // This order fixes which of two equal-ranked landforms is applied first.
        collect(enclaves, ENCLAVE_REACH, minX, minZ, maxX, maxZ, found);
        collect(rifts, RIFT_REACH, minX, minZ, maxX, maxZ, found);
        collect(islands, ISLAND_REACH, minX, minZ, maxX, maxZ, found);
        collect(volcanoes, VOLCANO_REACH, minX, minZ, maxX, maxZ, found);
        collect(tarns, TARN_REACH, minX, minZ, maxX, maxZ, found);

        // Null marks a window nothing reaches; near and indexed turn it into the shared empty
        // array.
        if (found.isEmpty()) {
            return null;
        }

        found.sort(ORDER);

        return found.toArray(NO_LANDFORMS);
    }

    private static void collect(SiteGrid<Landform[]> grid,
                                double reach,
                                double minX,
                                double minZ,
                                double maxX,
                                double maxZ,
                                List<Landform> found) {
        int size = grid.size();
        // Widening the window by the reach visits every cell whose sites may extend this far. For
        // the window from 0 to 256 with the enclave reach of 250: floor(-250 / 2048) = -1 to
        // floor(506 / 2048) = 0. A reach smaller than a kind's spread past its own cell drops
        // sites from windows near the edge.
        int firstZ = (int) Math.floor((minZ - reach) / size);
        int lastZ = (int) Math.floor((maxZ + reach) / size);
        int firstX = (int) Math.floor((minX - reach) / size);
        int lastX = (int) Math.floor((maxX + reach) / size);

        for (int sz = firstZ; sz <= lastZ; sz++) {
            for (int sx = firstX; sx <= lastX; sx++) {
                Landform[] sites = grid.site(sx, sz);

                if (sites == null) {
                    continue;
                }

                for (Landform site : sites) {
                    if (site.touches(minX, minZ, maxX, maxZ)) {
                        found.add(site);
                    }
                }
            }
        }
    }

    /** A draw carried to its block, kept within the middle half of the cell. */
    private static double inCell(int cell, int size, double unit) {
        // A draw of 0 gives (cell + 0.25) * size and a draw of 1 gives (cell + 0.75) * size. For
        // cell 2 of a 2048 grid that is 4608 to 5632, so a site keeps at least 512 blocks from its
        // cell's edge.
        return (cell + 0.25 + 0.5 * unit) * size;
    }

    /** A nominated enclave's survey, or {@code null} where the ground refuses it. */
    private Landform @Nullable [] surveyEnclave(int cellX, int cellZ) {
        long draw = SiteGrid.cellHash(seed, SALT_ENCLAVE, cellX, cellZ);

        if (SiteGrid.unit(draw, 0) >= ENCLAVE_CHANCE) {
            return null;
        }

        boolean[] blocked = new boolean[1];
        Landform[] first =
                enclaveAt(inCell(cellX, ENCLAVE_GRID, SiteGrid.unit(draw, 1)),
                        inCell(cellZ, ENCLAVE_GRID, SiteGrid.unit(draw, 2)),
                        draw,
                        blocked);

        // A placed site, or a refusal for any reason but a river, ends the survey; only a river
        // refusal earns the retries below.
        if (first != null || !blocked[0]) {
            return first;
        }

        // A river was in the way: other places in the cell are tried while rivers keep refusing them.
        for (int i = 0; i < RIVER_RETRIES; i++) {
            long another = SiteGrid.mix(draw + -4417276706812531889L * (i + 1));

            blocked[0] = false;

            Landform[] site =
                    enclaveAt(inCell(cellX, ENCLAVE_GRID, SiteGrid.unit(another, 0)),
                            inCell(cellZ, ENCLAVE_GRID, SiteGrid.unit(another, 1)),
                            draw,
                            blocked);

            if (site != null) {
                return site;
            }

            // Refused by the ground or a great landform rather than a river, so no later place is
            // tried.
            if (!blocked[0]) {
                return null;
            }
        }

        return null;
    }

    /** An enclave standing here from these hashes, {@code blocked} set when a river is in the way. */
    private Landform @Nullable [] enclaveAt(double x, double z, long draw, boolean[] blocked) {
        // Enclaves keep off the coast and out of the mountains.
        if (probe.continentalness(x, z) < 0.12 || probe.mountainMask(x, z) > 0.5f) {
            return null;
        }

        double radius = 50 + 40 * SiteGrid.unit(draw, 3);
        double floor = probe.baseHeight(x, z) - 3;

        // The basin needs ground to carve above the water line.
        if (floor < sea + 6) {
            return null;
        }

        // The rim rises above the highest ground around its outer ring.
        double ring = radius * 1.18 + Landform.Enclave.WALL + 7;
        double rimHeight = floor;
        int rays = 12;

        for (int i = 0; i < rays; i++) {
            double angle = i * Math.PI / (rays / 2.0);
            rimHeight = Math.max(rimHeight, probe.baseHeight(x + Math.cos(angle) * ring, z + Math.sin(angle) * ring));
        }

        // Tested after the ground checks and before the great-landform test, so only a river sets
        // blocked and a nearby volcano or tarn ends the retries. The reach is radius * 1.18 + 27,
        // 86 blocks for a radius of 50.
        if (riverNear(x, z, radius * 1.18 + Landform.Enclave.WALL + Landform.Enclave.CREST + 8)) {
            blocked[0] = true;

            return null;
        }

        // The rim stands at least 36 above the floor and 8 over the highest ring sample.
        double rim = Math.max(floor + 36 + 14 * SiteGrid.unit(draw, 4), rimHeight + 8);
        // ring + 71: 142 for a radius of 50.
        double out = ring + Landform.Enclave.CREST + Landform.Enclave.OUTER + Landform.Enclave.SLOT_BEYOND;
        double bestAngle = 0;
        // Starting at infinity, the first ray always counts, and ties keep the earlier angle.
        double lipSurface = Double.POSITIVE_INFINITY;

        // The slot opens towards the lowest ground outside the rim.
        for (int i = 0; i < rays; i++) {
            double angle = i * Math.PI / (rays / 2.0);
            double height = probe.baseHeight(x + Math.cos(angle) * out, z + Math.sin(angle) * out);

            if (height < lipSurface) {
                lipSurface = height;
                bestAngle = angle;
            }
        }

        if (nearGreatLandform(x, z, out + 20)) {
            return null;
        }

        double width = 2.2 + 1.0 * SiteGrid.unit(draw, 5);

        return new Landform[] {
                new Landform.Enclave(x,
                        z,
                        radius,
                        floor,
                        rim,
                        Math.cos(bestAngle),
                        Math.sin(bestAngle),
                        Math.max(lipSurface, sea + 3),
                        width,
                        SiteGrid.mix(draw + 1))
        };
    }

    /** A rift's survey, retried at other angles where no long enough span stays clear. */
    private Landform @Nullable [] surveyRift(int cellX, int cellZ) {
        long draw = SiteGrid.cellHash(seed, SALT_RIFT, cellX, cellZ);

        if (SiteGrid.unit(draw, 0) >= RIFT_CHANCE) {
            return null;
        }

        // Unlike the other kinds, a rift's point may lie anywhere in its cell. RIFT_REACH must
        // cover that, with a half length up to 350 + 500 = 850 and a width up to 11.
        double x = (cellX + SiteGrid.unit(draw, 1)) * RIFT_GRID;
        double z = (cellZ + SiteGrid.unit(draw, 2)) * RIFT_GRID;
        double angle = SiteGrid.unit(draw, 3) * Math.PI;

        Landform[] first = riftAt(x, z, angle, draw);

        if (first != null) {
            return first;
        }

        // riftAt gives no cause for a refusal, so any refusal is retried; only the angle changes,
        // while the point and the shape draws stay the cell's.
        for (int i = 0; i < RIVER_RETRIES; i++) {
            double another = SiteGrid.unit(SiteGrid.mix(draw + -7723592293110705685L * (i + 1)), 0) * Math.PI;
            Landform[] site = riftAt(x, z, another, draw);

            if (site != null) {
                return site;
            }
        }

        return null;
    }

    /**
     * A rift cutting through the given point at the given angle, or {@code null} where no long enough
     * span of it stays clear.
     */
    private Landform @Nullable [] riftAt(double x, double z, double angle, long draw) {
        double half = 350 + 500 * SiteGrid.unit(draw, 4);
        double ux = Math.cos(angle);
        double uz = Math.sin(angle);
        double width = 6 + 5 * SiteGrid.unit(draw, 5);

        // Keeps the longest span of the line clear of rivers and great landforms.
        double from = -half;
        double bestFrom = 0;
        double bestTo = 0;
        double clearance = width + Landform.Rift.WANDER + RIFT_RIVER_CLEARANCE;

        // The 1e-9 slack keeps the sample at half despite drift in s. From half 350 with only s =
        // -110 blocked: the run -350 to -134 (216 long) is beaten by -86 to 346 (432 long), which
        // is kept.
        for (double s = -half; s <= half + 1e-9; s += RIFT_RIVER_STEP) {
            boolean blocked = riverNear(x + ux * s, z + uz * s, clearance) || nearGreatLandform(x + ux * s, z + uz * s, clearance);
            // A blocked sample closes the run one step before it. When the first sample is
            // blocked, to falls below from and the negative length never wins.
            double to = blocked ? s - RIFT_RIVER_STEP : Math.min(s, half);

            if (to - from > bestTo - bestFrom) {
                bestFrom = from;
                bestTo = to;
            }

            if (blocked) {
                from = s + RIFT_RIVER_STEP;
            }
        }

        if (bestTo - bestFrom < MIN_RIFT_LENGTH) {
            return null;
        }

        double depth = 30 + 30 * SiteGrid.unit(draw, 6);
        double ax = x + ux * bestFrom;
        double az = z + uz * bestFrom;
        double bx = x + ux * bestTo;
        double bz = z + uz * bestTo;

        // A pool-less rift of the same line, which the pools are surveyed against.
        Landform.Rift line = new Landform.Rift(ax, az, bx, bz, width, depth, sea, 0L, NO_POOLS);

        return new Landform[] {new Landform.Rift(ax,
                az,
                bx,
                bz,
                width,
                depth,
                sea,
                SiteGrid.mix(draw + 1),
                riftPools(line, draw))
        };
    }

    /**
     * The pools laid along a rift's floor, five values each: the distance along the rift, 0, the half
     * length, the half width and the water level. A pool is kept only on high ground with a level
     * floor.
     */
    private double[] riftPools(Landform.Rift line, long draw) {
        double length = line.length();
        double ux = (line.bx() - line.ax()) / length;
        double uz = (line.bz() - line.az()) / length;
        // One slot per step plus one, five values each. A length of 300 fits 6 slots (t = 22.5 to
        // 247.5) in room for 7.
        double[] pools = new double[(int) (length / RIFT_POOL_STEP + 1) * Landform.Rift.POOL_FIELDS];
        int used = 0;

        int g = 0;

        for (double t = RIFT_POOL_STEP / 2; t < length - RIFT_POOL_STEP / 2; t += RIFT_POOL_STEP, g++) {
            // g counts every slot, including those skipped, so a slot's hash depends only on its
            // index and not on which earlier slots drew pools.
            long cell = SiteGrid.mix(draw + 7146057691288625177L * (g + 7));

            if (SiteGrid.unit(cell, 0) >= RIFT_POOL_CHANCE) {
                continue;
            }

            double along = t + (SiteGrid.unit(cell, 1) - 0.5) * RIFT_POOL_STEP * 0.5;
            double u = along / length;
            double half = 3 + 3 * SiteGrid.unit(cell, 2);
            double extent = Math.min(1.5 + 1.0 * SiteGrid.unit(cell, 3), line.half(u) * (1 - Landform.Rift.WALL_SHARE));

            if (extent < 2.4 / 2) {
                continue;
            }

            double cx = line.ax() + ux * along;
            double cz = line.az() + uz * along;
            double floor = Double.POSITIVE_INFINITY;
            double highest = Double.NEGATIVE_INFINITY;
            boolean fits = true;

            // Around the ellipse the water would fill, and at its centre.
            for (int i = 0; i <= 12 && fits; i++) {
                double angle = i * Math.PI / 6;
                double a = i == 12 ? 0 : Math.cos(angle) * (half + 1.5);
                double b = i == 12 ? 0 : Math.sin(angle) * (extent + 1.5);
                // a runs along the rift (ux, uz) and b across it (uz, -ux).
                double px = cx + ux * a + uz * b;
                double pz = cz + uz * a - ux * b;
                double ground = probe.baseHeight(px, pz);

                if (ground < sea + Landform.Rift.HIGH_TO) {
                    fits = false;

                    break;
                }

                // The bed is the ground less the rift's cut at that distance along, never below
                // sea + 4.
                double bed = Math.max(ground - line.cut((along + a) / length), sea + Landform.Rift.FLOOR_ABOVE_SEA);
                floor = Math.min(floor, bed);
                highest = Math.max(highest, bed);

                if (highest - floor > RIFT_POOL_LEVEL) {
                    fits = false;

                    break;
                }
            }

            if (!fits) {
                continue;
            }

            pools[used++] = along;
            pools[used++] = 0;
            pools[used++] = half;
            pools[used++] = extent;
            pools[used++] = floor - 0.45;
        }

        // Trimmed to the pools actually drawn unless every slot was filled.
        return used == pools.length ? pools : Arrays.copyOf(pools, used);
    }

    /** A mushroom island's survey, or {@code null} where the ground will not hold it. */
    private Landform @Nullable [] surveyIsland(int cellX, int cellZ) {
        long draw = SiteGrid.cellHash(seed, SALT_ISLAND, cellX, cellZ);

        if (SiteGrid.unit(draw, 0) >= ISLAND_CHANCE) {
            return null;
        }

        double x = inCell(cellX, ISLAND_GRID, SiteGrid.unit(draw, 1));
        double z = inCell(cellZ, ISLAND_GRID, SiteGrid.unit(draw, 2));
        double radius = 90 + 100 * SiteGrid.unit(draw, 3);

        // The island stands in open ocean: the ground all around its shore ring lies well under the sea.
        double shore = radius * 1.3 + Landform.MushroomIsland.SHELF + 80;

        if (probe.continentalness(x, z) > -0.25) {
            return null;
        }

        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6;

            if (probe.baseHeight(x + Math.cos(angle) * shore, z + Math.sin(angle) * shore) > sea - 8) {
                return null;
            }
        }

        double rise = 6 + 10 * SiteGrid.unit(draw, 4);

        return new Landform[] {new Landform.MushroomIsland(x, z, radius, rise, sea)};
    }

    /** Whether a volcano, caldera or tarn reaches within a distance of a point. */
    private boolean nearGreatLandform(double x, double z, double reach) {
        // Volcano, caldera and tarn surveys never ask for enclaves or rifts, so enclave and rift
        // surveys may ask for them without the surveys calling each other in a cycle.
        return near(volcanoes, VOLCANO_REACH, x, z, reach) || near(tarns, TARN_REACH, x, z, reach);
    }

    private static boolean near(SiteGrid<Landform[]> grid, double holdersReach, double x, double z, double reach) {
        int size = grid.size();
        double total = holdersReach + reach;
        int firstZ = (int) Math.floor((z - total) / size);
        int lastZ = (int) Math.floor((z + total) / size);
        int firstX = (int) Math.floor((x - total) / size);
        int lastX = (int) Math.floor((x + total) / size);

        for (int sz = firstZ; sz <= lastZ; sz++) {
            for (int sx = firstX; sx <= lastX; sx++) {
                Landform[] held = grid.site(sx, sz);

                if (held == null) {
                    continue;
                }

                for (Landform landform : held) {
                    // Tests the square of side 2 * reach around the point.
                    if (landform.touches(x - reach, z - reach, x + reach, z + reach)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /** A volcanic site's survey, retried at other places and more often once a river was in the way. */
    private Landform @Nullable [] surveyVolcano(int cellX, int cellZ) {
        long draw = SiteGrid.cellHash(seed, SALT_VOLCANO, cellX, cellZ);

        if (SiteGrid.unit(draw, 0) >= VOLCANO_CHANCE) {
            return null;
        }

        // Whether this site is a volcano or a caldera is its own draw.
        boolean active = SiteGrid.unit(draw, 3) < ACTIVE_SHARE;

        boolean[] river = new boolean[1];

        // && binds tighter than ||, so the first ten tries always run and tries ten to nineteen
        // run only once some try was refused by a river. The flag is never cleared, so one river
        // refusal opens all twenty tries.
        for (int i = 0; i < VOLCANO_TRIES || river[0] && i < VOLCANO_TRIES + VOLCANO_RIVER_RETRIES; i++) {
            // Each try, the first included, takes a fresh hash, so draw's own place slots 1 and 2
            // go unused.
            long another = SiteGrid.mix(draw + 0x9e3779b97f4a7c15L * (i + 1));
            double x = inCell(cellX, VOLCANO_GRID, SiteGrid.unit(another, 0));
            double z = inCell(cellZ, VOLCANO_GRID, SiteGrid.unit(another, 1));

            // The coast or a mountain refuses only this try, unlike an enclave, whose ground
            // refusal ends its survey.
            if (probe.continentalness(x, z) < 0.02 || probe.mountainMask(x, z) > 0.3f) {
                continue;
            }

            Landform site = active ? volcano(x, z, draw, river) : caldera(x, z, draw, river);

            if (site != null) {
                return new Landform[] {site};
            }
        }

        return null;
    }

    /**
     * The mean, lowest and highest ground at a centre and on two rings of sixteen spokes around it,
     * written to {@code out} in that order.
     */
    private void groundAround(double x, double z, double inner, double outer, double[] out) {
        double sum = probe.baseHeight(x, z);
        double lowest = sum;
        double highest = sum;
        int samples = 1;

        // Sixteen spokes 22.5 degrees apart on two rings, plus the centre: 33 samples.
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * i / 8;

            for (int j = 0; j < 2; j++) {
                double radius = j == 0 ? inner : outer;
                double height = probe.baseHeight(x + Math.cos(angle) * radius, z + Math.sin(angle) * radius);

                sum += height;
                lowest = Math.min(lowest, height);
                highest = Math.max(highest, height);
                samples++;
            }
        }

        out[0] = sum / samples;
        out[1] = lowest;
        out[2] = highest;
    }

    /** A volcano at this place, or {@code null} where the ground refuses it; {@code river} set when a river is in the way. */
    private Landform.@Nullable Volcano volcano(double x, double z, long draw, boolean[] river) {
        double radius = 230 + 120 * SiteGrid.unit(draw, 4);
        double[] around = new double[3];
        groundAround(x, z, radius * 0.5, radius * 0.95, around);
        double average = around[0];
        double lowest = around[1];
        double highest = around[2];

        if (lowest < sea) {
            return null;
        }

        // The cone needs an even footing.
        if (highest - lowest > 60) {
            return null;
        }

        // The river flag is set only where the ground and tarns already let the site stand.
        if (near(tarns, TARN_REACH, x, z, radius * 1.3)) {
            return null;
        }

        if (riverNear(x, z, radius * 0.7)) {
            river[0] = true;

            return null;
        }

        // The rim stays 12 below the highest surface. With a mean of 200 and a maxSurface of 320
        // the cap is 108, and a cap under 70 always refuses.
        double height = Math.min(95 + 45 * SiteGrid.unit(draw, 5), maxSurface - 12 - average);

        if (height < 70) {
            return null;
        }

        double leanDistance = radius * 0.12 * SiteGrid.unit(draw, 6);
        double leanAngle = 2 * Math.PI * SiteGrid.unit(draw, 7);
        double grain = Math.PI * SiteGrid.unit(draw, 8);
        double creek = 2 * Math.PI * SiteGrid.unit(draw, 9);
        double craterRadius = 16 + 12 * SiteGrid.unit(draw, 10);
        double craterDepth = 22 + 12 * SiteGrid.unit(draw, 11);
        double rim = average + height;
        // With a crater depth of 22, the lava lies 15.4 below the rim.
        double lavaLevel = Math.min(rim - craterDepth + Landform.Volcano.LAVA_FILL * craterDepth,
                rim - Landform.Volcano.BREACH * craterDepth - Landform.Volcano.RIM_RIPPLE - Landform.Volcano.LAVA_FREEBOARD);

        return new Landform.Volcano(x,
                z,
                radius,
                average,
                height,
                Math.cos(leanAngle) * leanDistance,
                Math.sin(leanAngle) * leanDistance,
                1 + 0.3 * SiteGrid.unit(draw, 12),
                Math.cos(grain),
                Math.sin(grain),
                craterRadius,
                craterDepth,
                lavaLevel,
                Math.cos(creek),
                Math.sin(creek),
                SiteGrid.mix(draw + 1));
    }

    /** A crater lake at this place, or {@code null} where the ground refuses it; {@code river} set when a river is in the way. */
    private Landform.@Nullable Caldera caldera(double x, double z, long draw, boolean[] river) {
        double radius = 75 + 55 * SiteGrid.unit(draw, 4);
        double lip = 22 + 16 * SiteGrid.unit(draw, 5);
        double mound = 90 + 60 * SiteGrid.unit(draw, 6);

        // The ground is read around the crest and out over the flanks.
        double crest = radius * 1.2 + Landform.Caldera.BEACH + Landform.Caldera.CLIFF + Landform.Caldera.CREST;
        double[] around = new double[3];
        groundAround(x, z, crest, crest + mound * 0.6, around);
        double average = around[0];
        double lowest = around[1];
        double highest = around[2];

        if (lowest < sea) {
            return null;
        }

        if (highest - lowest > 50) {
            return null;
        }

        if (near(tarns, TARN_REACH, x, z, crest + mound * 1.3)) {
            return null;
        }

        if (riverNear(x, z, crest + mound * 0.5)) {
            river[0] = true;

            return null;
        }

        double lakeSurface = average + 5 + 7 * SiteGrid.unit(draw, 7);

        // The top of the lip stays 12 below the highest surface.
        if (lakeSurface + lip > maxSurface - 12) {
            return null;
        }

        double heapAngle = 2 * Math.PI * SiteGrid.unit(draw, 8);
        double heapOffset = radius * (0.08 + 0.20 * SiteGrid.unit(draw, 9));
        // The island must fit inside the lake around its offset centre.
        double room = (radius * 0.8 - Landform.Caldera.SHALLOWS - 4 - heapOffset)
                / ((1 + Landform.Caldera.ISLAND_LOBES) * (1 + Landform.Caldera.ISLAND_SHELF));
        double heapRadius = Math.min(10 + 12 * SiteGrid.unit(draw, 10), room);

        if (heapRadius < 6) {
            return null;
        }

        return new Landform.Caldera(x,
                z,
                radius,
                lakeSurface,
                lip,
                mound,
                x + Math.cos(heapAngle) * heapOffset,
                z + Math.sin(heapAngle) * heapOffset,
                heapRadius,
                5 + 9 * SiteGrid.unit(draw, 11),
                9 + 9 * SiteGrid.unit(draw, 12),
                SiteGrid.mix(draw + 1));
    }

    /** The tarn candidates of one cell: none are drawn. */
    private Landform @Nullable [] surveyTarn(int cellX, int cellZ) {
        return null;
    }

    /**
     * A candidate tarn, kept unless a neighbouring candidate with a lower seed overlaps it.
     */
    private Landform @Nullable [] keepTarn(int cellX, int cellZ) {
        Landform[] placed = tarnCandidates.site(cellX, cellZ);

        if (placed == null) {
            return null;
        }

        // Only the first element of a candidate array is read, as a Tarn.
        Landform.Tarn tarn = (Landform.Tarn) placed[0];

        // Candidates are compared with candidates, not with kept tarns, so a candidate dropped by
        // a third still drops its own higher-seed neighbour. With equal seeds, overlapping
        // candidates are both kept. Only the 3 by 3 neighbourhood is compared.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                Landform[] neighbour =
                        dx == 0 && dz == 0 ? null : tarnCandidates.site(cellX + dx, cellZ + dz);
                if (neighbour != null
                        && neighbour[0] instanceof Landform.Tarn other
                        && (other.seed() < tarn.seed()
                        && other.touches(tarn.minX(), tarn.minZ(), tarn.maxX(), tarn.maxZ()))) {
                    return null;
                }
            }
        }

        return placed;
    }

    /**
     * A tarn basin above the outlet at ({@code wx}, {@code wz}), draining down the creek from the
     * source cell, or {@code null} where the ground does not hold one.
     */
    private Landform.@Nullable Tarn tarn(int sourceX, int sourceZ, double spineX, double spineZ, double wx, double wz, long draw) {
        if (probe.mountainMask(wx, wz) < TARN_MOUNTAIN) {
            return null;
        }

        double shape = probe.shapeHeight(wx, wz);

        if (shape < sea + TARN_ABOVE_SEA + 2) {
            return null;
        }

        // Gradient of the shaped surface at the outlet.
        double gradX = (probe.shapeHeight(wx + 10, wz) - probe.shapeHeight(wx - 10, wz)) / 20;
        double gradZ = (probe.shapeHeight(wx, wz + 10) - probe.shapeHeight(wx, wz - 10)) / 20;
        double flank = Math.hypot(gradX, gradZ);

        if (flank < 0.03 || flank > 0.5) {
            return null;
        }

        int outletTo = lowestNeighbour(sourceX, sourceZ, -1);

        if (outletTo < 0) {
            return null;
        }

        // The creek must step two cells down, the second not back the way it came.
        int outletX = sourceX + NEIGHBOUR_X[outletTo];
        int outletZ = sourceZ + NEIGHBOUR_Z[outletTo];
        // (i + 4) & 7 is the reverse of direction i: outletTo 1 (+1, +1) avoids 5 (-1, -1).
        int beyond = lowestNeighbour(outletX, outletZ, (outletTo + 4) & 7);

        if (beyond < 0) {
            return null;
        }

        // Read into locals at once, because linkFloor and courseNear overwrite this same
        // per-thread pair.
        double[] straight = points.get();

        // A watershed cell's centre is cell * 32 + 16.
        meander.unwarp(outletX * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0,
                outletZ * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0,
                straight);

        double outletStraightX = straight[0];
        double outletStraightZ = straight[1];
        double reachLength = Math.hypot(outletStraightX - wx, outletStraightZ - wz);

        // Below one block the unit direction would divide by almost nothing.
        if (reachLength < 1) {
            return null;
        }

        double reachX = (outletStraightX - wx) / reachLength;
        double reachZ = (outletStraightZ - wz) / reachLength;

        // The creek must run downhill.
        if (-(reachX * gradX + reachZ * gradZ) / flank < 0.3) {
            return null;
        }

        // The ground on both sides of the outlet must stand above it.
        double spineHeight = Math.min(probe.shapeHeight(wx - reachZ * 36, wz + reachX * 36),
                probe.shapeHeight(wx + reachZ * 36, wz - reachX * 36));

        if (spineHeight < shape + 5) {
            return null;
        }

        double outlet = Math.min(probe.baseHeight(spineX, spineZ) - 0.35,
                Math.min(creekFloor(wx, wz, reachX, reachZ), linkFloor(spineX, spineZ, outletX, outletZ)) - 0.95);

        if (shape - outlet > 6) {
            return null;
        }

        double level = outlet + OUTLET_STEP;

        if (level < sea + TARN_ABOVE_SEA) {
            return null;
        }

        double radius = 15 + 14 * SiteGrid.unit(draw, 2);

        // The basin sits uphill of the outlet, a gap away from it.
        double run = Math.max(11 + 5 * SiteGrid.unit(draw, 3),
                radius * 0.2 + Landform.Tarn.SHORE + Landform.Tarn.SPILL_BESIDE + Landform.Tarn.SPILL_DROP + 2);
        double centerX = wx - reachX * (radius + run);
        double centerZ = wz - reachZ * (radius + run);

        // 1.2 * radius + 7: 25 for a radius of 15.
        double creekClear = radius * 1.2 + Landform.Tarn.SHORE + CREEK_CLEARANCE;

        if (Math.hypot(outletStraightX - centerX, outletStraightZ - centerZ) < creekClear) {
            return null;
        }

        if (beyond >= 0) {
            meander.unwarp((outletX + NEIGHBOUR_X[beyond]) * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0,
                    (outletZ + NEIGHBOUR_Z[beyond]) * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0,
                    straight);

            if (Math.hypot(straight[0] - centerX, straight[1] - centerZ) < creekClear + run) {
                return null;
            }
        }

        // The shore keeps clear of every creek leg leaving the source cell and of the second step.
        double shoreClear = radius * 1.2 + Landform.Tarn.SHORE + COURSE_CLEARANCE;
        double sourceHeight = routing(sourceX, sourceZ);

        // Every lower neighbour's leg is checked, not just the one the outlet takes.
        for (int direction = 0; direction < 8; direction++) {
            int creekX = sourceX + NEIGHBOUR_X[direction];
            int creekZ = sourceZ + NEIGHBOUR_Z[direction];

            if (routing(creekX, creekZ) < sourceHeight
                    && courseNear(sourceX, sourceZ, creekX, creekZ, centerX, centerZ, shoreClear)) {
                return null;
            }
        }

        if (beyond >= 0
                && courseNear(outletX,
                outletZ,
                outletX + NEIGHBOUR_X[beyond],
                outletZ + NEIGHBOUR_Z[beyond],
                centerX,
                centerZ,
                shoreClear)) {
            return null;
        }

        double centerGround = probe.baseHeight(centerX, centerZ);

        // The centre ground must stand between 1 and 18 blocks above the level.
        if (centerGround < level + 1 || centerGround - level > 18) {
            return null;
        }

        // Walls must stand around the sides and back of the basin; a low spot at the back refuses it.
        int rim = 0;
        int drained = 0;

        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);

            // Spokes facing the outlet are skipped. Of the rest, each wall sample sits 26 beyond
            // the radius. A low one facing away (below -0.3) refuses at once, and at least 60%
            // must stand, 7 of 11.
            if (cos * reachX + sin * reachZ > 0.3) {
                continue;
            }

            drained++;
            double edgeX = centerX + cos * (radius + 26);
            double edgeZ = centerZ + sin * (radius + 26);

            if (probe.baseHeight(edgeX, edgeZ) >= level + 14) {
                rim++;
            } else if (cos * reachX + sin * reachZ < -0.3) {
                return null;
            }
        }

        if (rim < drained * 0.6) {
            return null;
        }

        Landform.Tarn tarn = new Landform.Tarn(centerX,
                centerZ,
                radius,
                level,
                3 + 4 * SiteGrid.unit(draw, 4),
                reachX,
                reachZ,
                wx,
                wz,
                outlet,
                sourceX,
                sourceZ,
                outletTo,
                SiteGrid.mix(draw + 1));

        // The banks of the spillway must stand above its water.
        double from = radius * 0.6;
        double to = radius + run;

        // Eleven samples from 0.6 * radius to radius + run; the side loop runs only at -3.4 and
        // 3.4.
        for (int i = 0; i <= 10; i++) {
            double distance = from + (to - from) * i / 10.0;
            double plateau = tarn.spillLevel(distance);
            double sampleX = centerX + reachX * distance;
            double sampleZ = centerZ + reachZ * distance;

            for (double side = -3.4; side <= 3.4; side += 6.8) {
                if (probe.baseHeight(sampleX - reachZ * side, sampleZ + reachX * side) < plateau + 0.5) {
                    return null;
                }
            }
        }

        return tarn;
    }

    /**
     * The neighbour with the lowest routing height below the cell's own, skipping one direction;
     * -1 where none is lower.
     */
    private int lowestNeighbour(int cellX, int cellZ, int avoid) {
        float own = routing(cellX, cellZ);
        int lowest = -1;
        float floor = own;

        for (int i = 0; i < 8; i++) {
            if (i == avoid) {
                continue;
            }

            float neighbour = routing(cellX + NEIGHBOUR_X[i], cellZ + NEIGHBOUR_Z[i]);

            // Strictly lower only, so ties keep the earlier direction and a cell with no lower
            // neighbour gives -1. An avoid of -1 skips no direction.
            if (neighbour < floor) {
                floor = neighbour;
                lowest = i;
            }
        }

        return lowest;
    }

    /** The drainage routing height of a watershed cell, from the ground at its centre. */
    private float routing(int worldCellX, int worldCellZ) {
        float ground = (float) probe.baseHeight(worldCellX * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0,
                worldCellZ * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0);

        return WatershedEngine.routingHeight(seed, worldCellX, worldCellZ, ground, (float) sea);
    }

    /**
     * Whether the meandered course between two cell centres passes within reach of a point.
     */
    private boolean courseNear(int fromX, int fromZ, int toX, int toZ, double pointX, double pointZ, double reach) {
        double[] straight = points.get();
        double startX = fromX * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0;
        double startZ = fromZ * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0;
        double endX = toX * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0;
        double endZ = toZ * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0;

        // t runs from 1/8 to 1, so the end centre is sampled but the start centre is not.
        for (int i = 1; i <= COURSE_SAMPLES; i++) {
            double t = i / (double) COURSE_SAMPLES;
            meander.unwarp(startX + (endX - startX) * t, startZ + (endZ - startZ) * t, straight);

            if (Math.hypot(straight[0] - pointX, straight[1] - pointZ) < reach) {
                return true;
            }
        }

        return false;
    }

    /**
     * The lowest ground in a fan of directions ahead of a point, sampled on a narrow band along each.
     */
    private double creekFloor(double fromX, double fromZ, double stepX, double stepZ) {
        double lowest = Double.POSITIVE_INFINITY;

        // Five directions 45 degrees apart, from -90 to 90. Seven steps to 48 ahead and three
        // lanes 4.5 apart make 105 samples.
        for (int turn = -2; turn <= 2; turn++) {
            double angle = turn * Math.PI / 4;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double dirX = stepX * cos - stepZ * sin;
            double dirZ = stepZ * cos + stepX * sin;

            for (double ahead = 0; ahead <= 48; ahead += 8) {
                for (int side = -1; side <= 1; side++) {
                    lowest = Math.min(lowest,
                            probe.baseHeight(fromX + dirX * ahead - dirZ * side * 4.5,
                                    fromZ + dirZ * ahead + dirX * side * 4.5));
                }
            }
        }

        return lowest;
    }

    /**
     * The lowest ground under the meandered channel joining a spine point to a cell's centre.
     */
    private double linkFloor(double spineX, double spineZ, int targetX, int targetZ) {
        double dirX = targetX * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0 - spineX;
        double dirZ = targetZ * (double) DRAINAGE_CELL + DRAINAGE_CELL / 2.0 - spineZ;
        double span = Math.hypot(dirX, dirZ);
        double acrossX = -dirZ / span;
        double acrossZ = dirX / span;
        double[] straight = points.get();
        double lowest = Double.POSITIVE_INFINITY;

        // t is 0, 1/3 and 2/3, so the target centre itself is never sampled. Each t takes 17
        // across-samples from -12 to 12.
        for (int i = 0; i < LINK_SAMPLES; i++) {
            double t = i / (double) LINK_SAMPLES;
            double pointX = spineX + dirX * t;
            double pointZ = spineZ + dirZ * t;

            for (double side = -LINK_WIDTH; side <= LINK_WIDTH; side += LINK_STEP) {
                meander.unwarp(pointX + acrossX * side, pointZ + acrossZ * side, straight);
                lowest = Math.min(lowest, probe.baseHeight(straight[0], straight[1]));
            }
        }

        return lowest;
    }

    /** A copy of the landforms indexed for a window. */
    Landform[] indexed(int windowX, int windowZ) {
        Landform[] window = index.site(windowX, windowZ);

        // A copy, because the array near returns is shared by every caller and must not be
        // written.
        return window == null ? NO_LANDFORMS : Arrays.copyOf(window, window.length);
    }

}
