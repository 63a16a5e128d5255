package com.brarora.atlas.worldgen.river;

import com.brarora.atlas.worldgen.landform.Landform;
import com.brarora.atlas.worldgen.relief.ReliefNetwork;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

import java.util.Arrays;

/**
 * The watershed solve for one {@link WatershedTile}: routing heights, then pit-filling and drainage
 * (filled level, D8 downstream, drainage area, steps to the sea), then the river geometry (water level,
 * river and trunk masks) that the accumulated drainage makes possible. Per-cell roughness keys off the
 * absolute world cell.
 *
 * <p>The fill is a priority-flood: it processes cells in order of filled-surface height, so the seeded
 * sea/map-edge boundary rises through the domain. A visited neighbour fills to {@code max(own height, current
 * level + epsilon)}; epsilon is the small positive lift that keeps flats draining.
 *
 * <p>Instances live in a thread-local, so the working arrays and heap are never shared between threads.
 * Every array is grown once per thread to the largest tile seen and reused; the outputs land on the
 * {@link WatershedTile} itself.
 */
final class PriorityFlood {
    /**
     * The per-cell roughness is scaled by this, so routing heights move at most about 0.25 blocks
     * either way from the ground.
     */
    private static final float ROUGHNESS = 0.25f;
    private static final float EDGE_PENALTY = 6f;

    /** Mountain mask below which an accumulated channel may become a trunk or a brook. */
    static final float SOURCE_MOUNTAIN = 0.25f;
    /** Relief uplift from which a network-routed cell takes its water level from the carved valley floor. */
    static final float VALLEY_BODY = 0.3f;
    /** How far above the sea both the raw height and the routing ground must stand for brook upland. */
    static final float BROOK_ABOVE_SEA = 12f;
    /**
     * Upland brook rules: below {@link #SOURCE_MOUNTAIN}, a brook flows where the mountain mask reaches
     * {@link #BROOK_FOOT} or the steepest fall reaches {@link #BROOK_SLOPE}.
     */
    static final float BROOK_FOOT = 0.06f;
    static final float BROOK_SLOPE = 0.25f;

    /** Raw height band in which any cell past the brook threshold flows. */
    static final float MELT_FROM = 125f, MELT_TO = 175f;

    /** Samples taken along a reach when probing ground or valley floor. */
    private static final int PATH_SAMPLES = 3;
    /** How far the water sits below the lowest probed ground or floor. */
    private static final float PATH_MARGIN = 0.75f;

    /** Distance beyond half the channel width at which the near bank is probed. */
    private static final double PATH_BANK = 2;
    private static final double PATH_SHORE = 6;

    /**
     * Each thread gets its own instance, so the working arrays and the heap are reused across
     * tiles on that thread and never shared.
     */
    private static final ThreadLocal<PriorityFlood> WORK = ThreadLocal.withInitial(PriorityFlood::new);

    private float[] raw = new float[0];
    private boolean[] reached = new boolean[0];
    private int[] order = new int[0];
    private int[] heapCells = new int[0];
    private float[] heapKeys = new float[0];
    private int heapSize;

    private float[] inflow = new float[0];
    private boolean[] fed = new boolean[0];
    private boolean[] fedTrunk = new boolean[0];
    private float[] source = new float[0];
    private byte[] sourceReach = new byte[0];
    private boolean[] lifted = new boolean[0];

    private final double[] point = new double[2];

    private PriorityFlood() {}

    /** Solves the tile in place, filling its drainage, level and river arrays; chooses the height field by cell size. */
    static void solve(LayeredTerrainNoise terrain, WatershedSettings settings, MeanderWarp meander,
                      RiverWidths widths, WatershedTile tile) {
        WORK.get().run(terrain, settings, meander, widths, tile);
    }

    private void run(LayeredTerrainNoise terrain, WatershedSettings settings, MeanderWarp meander,
                     RiverWidths widths, WatershedTile tile) {
        int size = tile.size;
        int area = size * size;
        // The arrays may be longer than this tile's area, so every fill and loop below is bounded
        // by area, not by array length.
        ensureCapacity(area);

        int cellSize = settings.cellSize();
        // This is half a cell, for example 16 at cellSize 32, so samples land on cell centres.
        double halfCell = cellSize * 0.5;
        double originX = (double) tile.originCellX * cellSize;
        double originZ = (double) tile.originCellZ * cellSize;
        // Routing heights at the 32-block cell size, base heights otherwise; sampled at cell centres.
        if (cellSize == 32) {
            terrain.fillRoutingHeights(raw, 0, originX + halfCell, originZ + halfCell, size, size, cellSize);
        } else {
            terrain.fillBaseHeights(raw, 0, originX + halfCell, originZ + halfCell, size, size, cellSize);
        }
        float seaLevel = terrain.profile().seaLevel();
        long worldSeed = terrain.worldSeed();
        for (int i = 0; i < area; i++) {
            // This rewrites raw in place, in row-major order: i = localZ * size + localX.
            raw[i] = routingHeight(worldSeed, tile.originCellX + i % size, tile.originCellZ + i / size,
                raw[i], seaLevel);
        }

        float epsilon = (float) settings.fillEpsilon();
        float[] filled = tile.filled;
        byte[] downstream = tile.downstream;
        int[] accumulation = tile.accumulation;
        // This must be cleared per tile because the array is reused; each cell is marked before it
        // is pushed, so it is pushed at most once and the heap never holds more than area entries.
        Arrays.fill(reached, 0, area, false);
        heapSize = 0;

        for (int i = 0; i < area; i++) {
            int localX = i % size;
            int localZ = i / size;
            boolean edge = localX == 0 || localZ == 0 || localX == size - 1 || localZ == size - 1;
            boolean ocean = WatershedTile.underSea(raw[i], seaLevel);
            if (edge || ocean) {
                reached[i] = true;
                // Sea cells seed at their own height; dry map-edge cells are raised by EDGE_PENALTY.
                filled[i] = ocean ? raw[i] : raw[i] + EDGE_PENALTY;
                downstream[i] = WatershedTile.OUTLET;
                // A downstream of -1 marks an outlet. Every rim cell is seeded, so the flood
                // reaches every cell and drained ends equal to area.
                push(i, filled[i]);
            }
        }

        int drained = 0;
        while (heapSize > 0) {
            int cell = pop();
            // The heap pops keys in nondecreasing order, because each push is at least level +
            // epsilon. In order, a cell's downstream target therefore always comes before the
            // cell.
            order[drained++] = cell;
            int cellX = cell % size;
            int cellZ = cell / size;
            float level = filled[cell];
            for (int d = 0; d < 8; d++) {
                int x = cellX + WatershedTile.DX[d];
                int z = cellZ + WatershedTile.DZ[d];
                if (x < 0 || z < 0 || x >= size || z >= size) continue;
                int neighbour = z * size + x;
                if (reached[neighbour]) continue;
                reached[neighbour] = true;
                // The neighbour stands at least epsilon above the cell it drains into, so filled
                // levels fall strictly along every downstream chain.
                filled[neighbour] = Math.max(raw[neighbour], level + epsilon);
                // This points the neighbour back at the popped cell. It relies on DX/DZ listing
                // opposite directions four indices apart.
                downstream[neighbour] = (byte) ((d + 4) & 7);
                push(neighbour, filled[neighbour]);
            }
        }

        // This must run after the flood, because the rerouting below compares filled levels.
        tarnSources(terrain, settings, tile);

        // A tarn's source cell takes the tarn's first reach instead, where that neighbour's filled level is lower.
        for (int i = 0; i < area; i++) {
            int reach = sourceReach[i];
            // Rim sources are never recorded, so the neighbour at reach stays inside the tile.
            if (reach >= 0 && downstream[i] != WatershedTile.OUTLET) {
                int cellZ = i / size;
                int cellX = i % size;
                int target = (cellZ + WatershedTile.DZ[reach]) * size + (cellX + WatershedTile.DX[reach]);
                // Rerouting only to a strictly lower filled level keeps chains acyclic and keeps
                // the target earlier in order.
                if (filled[target] < filled[i]) downstream[i] = (byte) reach;
            }
        }

        // This is cleared per tile; valleys leaves it untouched at any cell size other than 32.
        Arrays.fill(lifted, 0, area, false);
        valleys(terrain, settings, tile, lifted);

        // Drainage area, accumulated from the last-filled cells back towards the outlets.
        Arrays.fill(accumulation, 0, area, 1);
        // In reverse pop order, every upstream cell is added before its target passes its total
        // on. Each cell counts itself, so a cell fed by two lone cells holds 3.
        for (int k = drained - 1; k >= 0; k--) {
            int cell = order[k];
            byte direction = downstream[cell];
            if (direction == WatershedTile.OUTLET) continue;
            int next = (cell / size + WatershedTile.DZ[direction]) * size + (cell % size + WatershedTile.DX[direction]);
            accumulation[next] += accumulation[cell];
        }

        // Steps to the sea along the downstream path, capped at 1000; 32767 where the outlet is not the sea.
        short[] toSea = tile.toSea;
        // In forward order, the downstream step is already known. For example, a cell three steps
        // above a sea outlet gets 3.
        for (int k = 0; k < drained; k++) {
            int cell = order[k];
            byte direction = downstream[cell];
            if (direction == WatershedTile.OUTLET) {
                // A dry rim outlet gets the sentinel 32767, which the 1000 cap keeps clear of. It
                // spreads to every cell that drains there.
                toSea[cell] = WatershedTile.underSea(raw[cell], seaLevel) ? (short) 0 : WatershedTile.FAR_FROM_SEA;
                continue;
            }
            int next = (cell / size + WatershedTile.DZ[direction]) * size + (cell % size + WatershedTile.DX[direction]);
            toSea[cell] = toSea[next] == WatershedTile.FAR_FROM_SEA
                ? WatershedTile.FAR_FROM_SEA
                : (short) Math.min(toSea[next] + 1, 1_000);
        }

        rivers(terrain, settings, meander, widths, tile, drained);
    }

    /**
     * Resolves the river geometry from a filled, drained, accumulated surface. Upstream cells go first, so
     * each cell's level is held to the lowest level flowing into it.
     */
    private void rivers(LayeredTerrainNoise terrain, WatershedSettings settings, MeanderWarp meander,
                        RiverWidths widths, WatershedTile tile, int drained) {
        int size = tile.size;
        int area = size * size;
        int cellSize = settings.cellSize();
        double halfCell = cellSize * 0.5;
        float seaLevel = terrain.profile().seaLevel();
        double threshold = settings.riverThreshold();
        double brookThreshold = settings.brookThreshold();

        float[] filled = tile.filled;
        float[] level = tile.level;
        boolean[] river = tile.river;
        boolean[] trunk = tile.trunk;
        byte[] downstream = tile.downstream;
        int[] accumulation = tile.accumulation;

        Arrays.fill(inflow, 0, area, Float.POSITIVE_INFINITY);
        Arrays.fill(fed, 0, area, false);
        Arrays.fill(fedTrunk, 0, area, false);

        // Upstream cells go first, so fed, fedTrunk and inflow hold every tributary before this
        // cell is read.
        for (int k = drained - 1; k >= 0; k--) {
            int cell = order[k];
            byte direction = downstream[cell];
            int localX = cell % size;
            int localZ = cell / size;
            double wx = (double) (tile.originCellX + localX) * cellSize + halfCell;
            double wz = (double) (tile.originCellZ + localZ) * cellSize + halfCell;

            // A NaN source means the cell has no tarn.
            boolean tarn = !Float.isNaN(source[cell]);
            boolean flows = false;
            boolean main = false;
            float mask = Float.NaN;
            // Outlets never flow and never become trunk.
            if (direction != WatershedTile.OUTLET) {
                // Trunk status passes to every cell downstream of a trunk, and a tarn cell is
                // trunk regardless of accumulation.
                main = fedTrunk[cell] || tarn;
                if (!main && lifted[cell] && accumulation[cell] >= threshold) main = true;
                if (!main && accumulation[cell] >= threshold) {
                    // The mask is computed lazily and cached for the brook test below.
                    mask = terrain.mountainMask(wx, wz);
                    main = mask < SOURCE_MOUNTAIN;
                }
                // Any flowing tributary makes this cell flow, so a river never breaks going
                // downstream.
                flows = main || fed[cell];
                if (!flows && lifted[cell] && accumulation[cell] >= brookThreshold
                    && upland(terrain, cell, wx, wz, seaLevel)) {
                    flows = true;
                }
                if (!flows && accumulation[cell] >= brookThreshold
                    && upland(terrain, cell, wx, wz, seaLevel)) {
                    if (Float.isNaN(mask)) mask = terrain.mountainMask(wx, wz);
                    flows = mask < SOURCE_MOUNTAIN
                        && (mask >= BROOK_FOOT || steepestFall(cell, size, cellSize) >= BROOK_SLOPE);
                }
                if (!flows && accumulation[cell] >= brookThreshold
                    && raw[cell] >= MELT_FROM && raw[cell] <= MELT_TO) {
                    flows = true;
                }
            }
            river[cell] = flows;
            trunk[cell] = main;
            // Tarn cells are flagged -128 and all others 0.
            tile.source[cell] = tarn ? WatershedTile.TARN : (byte) 0;

            // The filled surface, lowered to the lowest level flowing in.
            float surface = Math.min(filled[cell], inflow[cell]);
            if (flows) {
                double nextX = wx + WatershedTile.DX[direction] * (double) cellSize;
                double nextZ = wz + WatershedTile.DZ[direction] * (double) cellSize;
                int next = (localZ + WatershedTile.DZ[direction]) * size + (localX + WatershedTile.DX[direction]);
                // The reach is sized for the wider of its two ends. widen never returns less than
                // the width it is given.
                double width = Math.max(
                    widths.widen(wx, wz, settings.width(accumulation[cell]), tile.toSea[cell]),
                    widths.widen(nextX, nextZ, settings.width(accumulation[next]), tile.toSea[next]));
                // For example, width 10 gives 7 blocks to the near bank and 13 to the outer probe.
                double floorReach = width * 0.5 + PATH_BANK;
                // Between two lifted cells the level follows the carved valley floor; otherwise the
                // lowest ground along the reach and its banks.
                var meandered = false;
                if (lifted[cell] && lifted[next]) {
                    // The valley floor is capped at the lower raw height of the two nodes.
                    var ground = Math.min(raw[cell], raw[next]);
                    surface = Math.min(surface,
                        valleyFloor(terrain, meander, wx, wz, nextX, nextZ, ground)
                            - PATH_MARGIN);
                    meandered = true;
                }
                if (!meandered) {
                    float floor = lowestGround(terrain, meander, wx, wz, nextX, nextZ, floorReach) - PATH_MARGIN;
                    surface = Math.min(surface, floor);
                }
            }
            // A tarn's water level is never above its outlet level.
            if (tarn) surface = Math.min(surface, source[cell]);
            // The sea clamp comes last, so it overrides the tarn and probe limits.
            surface = Math.max(surface, seaLevel);
            level[cell] = surface;
            if (flows) {
                int next = (localZ + WatershedTile.DZ[direction]) * size + (localX + WatershedTile.DX[direction]);
                fed[next] = true;
                fedTrunk[next] |= main;
                // Inflow keeps the lowest tributary level. Along any flowing path, the level
                // therefore never rises downstream.
                inflow[next] = Math.min(inflow[next], surface);
            }
        }
    }

    /**
     * At the 32-block cell size, replaces a cell's fill direction with the relief network's where the network
     * has uplift there and drains strictly downhill on the filled surface within the tile. Cells with uplift
     * of at least {@link #VALLEY_BODY} are marked lifted.
     */
    private static void valleys(LayeredTerrainNoise terrain, WatershedSettings settings,
                                WatershedTile tile, boolean[] lifted) {
        // Network rerouting applies only at the 32-block cell size.
        if (settings.cellSize() != 32) return;
        int size = tile.size;
        float[] filled = tile.filled;
        byte[] downstream = tile.downstream;
        int previousTileX = Integer.MIN_VALUE;
        int previousTileZ = Integer.MIN_VALUE;
        ReliefNetwork network = null;
        for (int i = 0; i < size * size; i++) {
            if (downstream[i] == WatershedTile.OUTLET) continue;
            int localX = i % size;
            int localZ = i / size;
            int cellX = tile.originCellX + localX;
            int cellZ = tile.originCellZ + localZ;
            // The network is looked up again only when the cell crosses into another 128-cell tile.
            int tileX = Math.floorDiv(cellX, 128);
            // floorDiv keeps negative cells in the right block; for example, cell -1 falls in
            // block -1, not 0.
            int tileZ = Math.floorDiv(cellZ, 128);
            if (network == null || tileX != previousTileX || tileZ != previousTileZ) {
                network = terrain.relief().network(cellX, cellZ);
                previousTileX = tileX;
                previousTileZ = tileZ;
            }
            float uplift = network.uplift(cellX, cellZ);
            if (uplift <= 0) continue;
            byte direction = network.down(cellX, cellZ);
            // A negative direction means the network gives no route here.
            if (direction < 0) continue;
            int x = localX + WatershedTile.DX[direction];
            int z = localZ + WatershedTile.DZ[direction];
            // The target must lie inside the tile and be strictly lower, which keeps the
            // downstream-before-upstream order. NaN comparisons also fail this test.
            if (x < 0 || z < 0 || x >= size || z >= size || !(filled[z * size + x] < filled[i])) continue;
            downstream[i] = direction;
            // Lifted is only ever set on cells that were rerouted.
            lifted[i] = uplift >= VALLEY_BODY;
        }
    }

    /**
     * The lowest {@linkplain ReliefNetwork#floor carved floor} along the reach's unwarped course, no higher
     * than the given node height. Samples without a floor are skipped.
     */
    private float valleyFloor(LayeredTerrainNoise terrain, MeanderWarp meander, double ax, double az,
                              double bx, double bz, float floor) {
        var minimum = (double) floor;
        for (int sample = 0; sample < PATH_SAMPLES; sample++) {
            // With 3 samples the parameter is 0, 1/3 and 2/3; the far end itself is not sampled.
            double parameter = (double) sample / PATH_SAMPLES;
            double x = ax + (bx - ax) * parameter;
            double z = az + (bz - az) * parameter;
            // unwarp writes into the shared point buffer.
            meander.unwarp(x, z, point);
            double carved = terrain.relief().floor(point[0], point[1]);
            if (!Double.isNaN(carved)) minimum = Math.min(minimum, carved);
        }
        return (float) minimum;
    }

    /**
     * Whether a cell is upland for the brook tests in {@link #rivers}: both the raw height and the routing
     * ground stand at least {@link #BROOK_ABOVE_SEA} above the sea.
     */
    private boolean upland(LayeredTerrainNoise terrain, int cell, double wx, double wz, float seaLevel) {
        // The raw check runs first, so routingGround is sampled only when it passes. A NaN raw
        // height is not upland.
        if (!(raw[cell] >= seaLevel + BROOK_ABOVE_SEA)) return false;
        return terrain.routingGround(wx, wz) >= seaLevel + BROOK_ABOVE_SEA;
    }

    /** The steepest drop to a neighbour per block of horizontal distance, compared against {@link #BROOK_SLOPE}. */
    private float steepestFall(int cell, int size, int cellSize) {
        int localX = cell % size;
        int localZ = cell / size;
        var steepest = 0f;
        for (int d = 0; d < 8; d++) {
            int x = localX + WatershedTile.DX[d];
            int z = localZ + WatershedTile.DZ[d];
            if (x < 0 || z < 0 || x >= size || z >= size) continue;
            // Odd directions are diagonal, with a stride of cellSize times √2; for example, about
            // 45.25 at 32. Only drops count, so this is 0 when no neighbour is lower.
            var stride = (d & 1) == 1 ? cellSize * 1.41421356f : (float) cellSize;
            steepest = Math.max(steepest, (raw[cell] - raw[z * size + x]) / stride);
        }
        return steepest;
    }

    /**
     * Prepares {@link #source} and {@link #sourceReach} for this tile: at the 32-block cell size, every tarn
     * whose source cell lies inside the tile's rim records its outlet level and first reach there.
     */
    private void tarnSources(LayeredTerrainNoise terrain, WatershedSettings settings, WatershedTile tile) {
        int size = tile.size;
        Arrays.fill(source, 0, size * size, Float.NaN);
        Arrays.fill(sourceReach, 0, size * size, (byte) -1);
        int cellSize = settings.cellSize();
        // At other cell sizes, every cell is left with no tarn: NaN level and reach -1.
        if (cellSize != 32) return;
        double originX = (double) tile.originCellX * cellSize;
        double originZ = (double) tile.originCellZ * cellSize;
        // This is the tile's last block inclusive, hence the -1.
        double maxX = originX + (double) size * cellSize - 1;
        double maxZ = originZ + (double) size * cellSize - 1;
        for (Landform.Tarn tarn : terrain.landforms().tarnsWithin(originX, originZ, maxX, maxZ)) {
            int x = tarn.sourceCellX() - tile.originCellX;
            int z = tarn.sourceCellZ() - tile.originCellZ;
            // Sources on the tile's rim are skipped.
            if (x <= 0 || z <= 0 || x >= size - 1 || z >= size - 1) continue;
            int cell = z * size + x;
            var level = (float) tarn.outletLevel();
            // Where two tarns share a cell, the lower outlet level owns it.
            if (!Float.isNaN(source[cell]) && !(level < source[cell])) continue;
            source[cell] = level;
            sourceReach[cell] = (byte) tarn.firstReach();
        }
    }

    /** The lowest ground along the reach, sampled down its course and at two distances on both banks. */
    private float lowestGround(LayeredTerrainNoise terrain, MeanderWarp meander, double ax, double az,
                               double bx, double bz, double reach) {
        // From rivers, a and b are one cell step apart, so course is never zero.
        double course = Math.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
        // (px, pz) is the perpendicular scaled to reach; (rx, rz) reaches 6 blocks further. Each
        // sample probes 5 points, so 15 in all.
        double px = -(bz - az) / course * reach;
        double pz = (bx - ax) / course * reach;
        double rx = -(bz - az) / course * (reach + PATH_SHORE);
        double rz = (bx - ax) / course * (reach + PATH_SHORE);
        float floor = Float.POSITIVE_INFINITY;
        for (int sample = 0; sample < PATH_SAMPLES; sample++) {
            double parameter = (double) sample / PATH_SAMPLES;
            double x = ax + (bx - ax) * parameter;
            double z = az + (bz - az) * parameter;
            floor = Math.min(floor, groundUnder(terrain, meander, x, z));
            floor = Math.min(floor, groundUnder(terrain, meander, x + px, z + pz));
            floor = Math.min(floor, groundUnder(terrain, meander, x - px, z - pz));
            floor = Math.min(floor, groundUnder(terrain, meander, x + rx, z + rz));
            floor = Math.min(floor, groundUnder(terrain, meander, x - rx, z - rz));
        }
        return floor;
    }

    private float groundUnder(LayeredTerrainNoise terrain, MeanderWarp meander, double x, double z) {
        meander.unwarp(x, z, point);
        return (float) terrain.routingGround(point[0], point[1]);
    }

    /**
     * What the fill floods: ground plus a small deterministic per-cell roughness. Ground at or above sea
     * level stays at or above it; under-sea ground keeps its own height.
     */
    static float routingHeight(long seed, int cellX, int cellZ, float groundHeight, float seaLevel) {
        if (groundHeight >= seaLevel) {
            // Ground at or above sea level is never lowered below it by roughness.
            return Math.max(seaLevel, groundHeight + ROUGHNESS * roughness(seed, cellX, cellZ));
        }
        if (WatershedTile.underSea(groundHeight, seaLevel)) return groundHeight;
        // Ground just below sea level that is not under the sea stays above seaLevel - 1.
        return Math.max(Math.nextUp(seaLevel - 1), groundHeight + ROUGHNESS * roughness(seed, cellX, cellZ));
    }

    private static float roughness(long seed, int cellX, int cellZ) {
        long h = seed;
        // This is a deterministic 64-bit mix of the seed and the cell, so roughness repeats per
        // world.
        h ^= (long) cellX * 0x9E3779B97F4A7C15L;
        h ^= (long) cellZ * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        h ^= h >>> 32;
        // The low 32 bits read as a signed int and scaled by 2^-31 fall in [-1, 1).
        return (int) h * (1f / (1L << 31));
    }

    private void ensureCapacity(int area) {
        // Only raw is checked, so every array must be grown together to the same length. They
        // never shrink.
        if (raw.length >= area) return;
        raw = new float[area];
        reached = new boolean[area];
        order = new int[area];
        heapCells = new int[area];
        heapKeys = new float[area];
        inflow = new float[area];
        fed = new boolean[area];
        fedTrunk = new boolean[area];
        source = new float[area];
        sourceReach = new byte[area];
        lifted = new boolean[area];
    }

    /**
     * A plain binary min-heap on filled level, ordering ties by cell index so the fill is fully
     * deterministic.
     */
    private boolean less(int a, int b) {
        float ka = heapKeys[a];
        float kb = heapKeys[b];
        // Ties go to the lower cell index, so pop order does not depend on insertion order.
        return ka < kb || (ka == kb && heapCells[a] < heapCells[b]);
    }

    private void swap(int a, int b) {
        int cell = heapCells[a];
        heapCells[a] = heapCells[b];
        heapCells[b] = cell;
        float key = heapKeys[a];
        heapKeys[a] = heapKeys[b];
        heapKeys[b] = key;
    }

    private void push(int cell, float key) {
        // Each cell is pushed at most once, so area slots suffice.
        int i = heapSize++;
        heapCells[i] = cell;
        heapKeys[i] = key;
        while (i > 0) {
            int parent = (i - 1) >>> 1;
            if (!less(i, parent)) break;
            swap(i, parent);
            i = parent;
        }
    }

    private int pop() {
        // The caller must ensure the heap is not empty.
        int root = heapCells[0];
        int last = --heapSize;
        if (last > 0) {
            heapCells[0] = heapCells[last];
            heapKeys[0] = heapKeys[last];
            int i = 0;
            while (true) {
                int child = 2 * i + 1;
                if (child >= last) break;
                if (child + 1 < last && less(child + 1, child)) child++;
                if (!less(child, i)) break;
                swap(i, child);
                i = child;
            }
        }
        return root;
    }
}
