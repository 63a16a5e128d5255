package com.brarora.atlas.worldgen.relief;

import com.brarora.atlas.noise.FastNoiseLite;

import java.util.Arrays;

/**
 * Turns a tile's uplift field into a channel network and a long profile.
 *
 * <p>Buffers are kept per thread and reused, so solving a tile allocates nothing
 * once they have grown. The outer loop routes against the surface the previous
 * round produced, for a fixed number of rounds.</p>
 */
final class ReliefSolver {

    /** Fixpoint rounds. */
    static final int ROUNDS = 4;

    /** Stream-power steepness, scaled by {@code reliefHeight / 150}. */
    static final double STEEPNESS = 0.5;

    /** Reference catchment for {@link #STEEPNESS}, in square blocks. */
    static final double AREA_UNIT = 10_000.0;

    /** Exponent of the catchment area in the slope: how hard a river flattens as it gathers water. */
    static final double CONCAVITY = 0.5;

    /** Largest rise per block of run. */
    static final double MAX_SLOPE = 1.0;

    /** Surface rise at uplift 1, per unit of {@code reliefHeight}. */
    static final double DOME = 1.0;

    /** Amplitude in blocks of the roughness noise added to the fill. */
    static final double ROUGHNESS = 6.0;

    /** Amplitude in blocks of the per-cell hash jitter added to the roughness. */
    static final double JITTER = 0.25;

    /** Extra level at a lifted tile-edge cell, so an edge ends a drainage only as a last resort. */
    private static final float EDGE_PENALTY = 6f;

    /** Minimum rise per step of the fill, so filled flats still drain. */
    private static final float FILL_EPSILON = 0.001f;

    /**
     * Run length of a diagonal step in cell units; used for both routing fall and profile run.
     */
    private static final double DIAGONAL = Math.sqrt(2.0);

    /** Scratch space, kept per thread and grown to the largest tile seen. */
    private static final ThreadLocal<ReliefSolver> WORK = ThreadLocal.withInitial(ReliefSolver::new);

    private float[] base = new float[0];
    private float[] surface = new float[0];
    private float[] filled = new float[0];
    private float[] rough = new float[0];
    private boolean[] reached = new boolean[0];
    private int[] order = new int[0];
    // A binary min-heap of cells keyed by their filled level; cell index breaks
    // ties so equal levels drain in one fixed order on every build.
    private int[] heapCells = new int[0];
    private float[] heapKeys = new float[0];
    private int heapSize;

    /**
     * Filled by guide(): [0] is the base height, [1] the raw uplift.
     */
    private final double[] sample = new double[2];

    /** Lower end of the narrows range. */
    static final double NARROWS = 0.35;

    /** Upper end of the narrows range. */
    static final double BASINS = 1.3;

    private ReliefSolver() {
    }

    /** Solves one tile: uplift in, height/area/direction out, with {@code lifted} set. */
    static void solve(ReliefGuide guide, FastNoiseLite roughness, FastNoiseLite narrows,
                      int cellSize, ReliefTile tile) {
        WORK.get().run(guide, roughness, narrows, cellSize, tile);
    }

    private void run(ReliefGuide guide, FastNoiseLite roughness, FastNoiseLite narrows,
                     int cellSize, ReliefTile tile) {
        final int size = tile.size;
        final int n = size * size;
        // Only grows, so the buffers may be longer than n; every loop here is bounded by n, not by
        // array length.
        ensureCapacity(n);

        final double half = cellSize * 0.5;
        final long seed = guide.worldSeed();
        final float sea = guide.seaLevel();

        // Guide, uplift, roughness and narrows per cell, sampled at cell centres;
        // all of them stay fixed across the rounds.
        float[] base = this.base;
        float[] uplift = tile.uplift;
        boolean hasUplift = false;
        for (int i = 0; i < n; i++) {
            // Row-major: local x = i % size, z = i / size.
            final int cellX = tile.originCellX + i % size;
            final int cellZ = tile.originCellZ + i / size;
            final double x = cellX * (double) cellSize + half;
            final double z = cellZ * (double) cellSize + half;
            guide.guide(x, z, sample);
            base[i] = (float) sample[0];
            // Negative uplift is clamped, so zero marks flat ground everywhere downstream.
            uplift[i] = (float) Math.max(0.0, sample[1]);
            hasUplift |= uplift[i] > 0f;
            // unit() lies in [-1, 1), so the jitter moves the fill by less than 0.25 blocks either
            // way.
            rough[i] = (float) (roughness.sample(x, z) * ROUGHNESS + JITTER * unit(seed, cellX, cellZ));
            // Maps noise -1..1 onto NARROWS..BASINS: -1 gives 0.35, 0 gives 0.825, 1 gives 1.3.
            tile.narrows[i] = (float) (NARROWS + (BASINS - NARROWS) * (narrows.sample(x, z) + 1.0) * 0.5);
        }
        tile.lifted = hasUplift;

        final float[] height = tile.height;
        if (!hasUplift) {
            // Without uplift the rounds are skipped: height is the base, every cell an outlet with
            // area 1.
            System.arraycopy(base, 0, height, 0, n);
            Arrays.fill(tile.down, 0, n, ReliefTile.OUTLET);
            Arrays.fill(tile.main, 0, n, ReliefTile.OUTLET);
            Arrays.fill(tile.area, 0, n, 1f);
            return;
        }

        // First surface to route over: reliefHeight 150 and uplift 0.4 raise a cell by 60 blocks.
        final double dome = guide.reliefHeight() * DOME;
        for (int i = 0; i < n; i++) {
            surface[i] = (float) (base[i] + uplift[i] * dome);
        }

        // Scales linearly with reliefHeight: 0.5 at 150, 1.0 at 300.
        final double k = STEEPNESS * guide.reliefHeight() / 150.0;
        int count = 0;
        for (int round = 0; round < ROUNDS; round++) {
            // The count kept after the loop is the final round's, matching the down and area that
            // mainStreams reads.
            count = route(tile, sea);
            raise(tile, count, cellSize, k);
            // The next round routes over the heights this one produced.
            System.arraycopy(height, 0, surface, 0, n);
        }

        mainStreams(tile, count);
    }

    /** Fills, then routes. Sets {@code down} and returns the number of cells processed. */
    private int route(ReliefTile tile, float sea) {
        final int size = tile.size;
        final int n = size * size;
        final byte[] down = tile.down;

        // Must be reset every round, since each round floods the whole tile again.
        Arrays.fill(reached, 0, n, false);
        heapSize = 0;

        final float[] uplift = tile.uplift;

        for (int i = 0; i < n; i++) {
            final int x = i % size;
            final int z = i / size;
            final boolean edge = x == 0 || z == 0 || x == size - 1 || z == size - 1;
            // Submerged means at least one block below sea level.
            final boolean under = surface[i] <= sea - 1f;

            if (uplift[i] <= 0f) {
                // Flat land is not filled: it is an outlet at its own level, and
                // seeds the fill where it borders lifted ground.
                reached[i] = true;
                down[i] = ReliefTile.OUTLET;
                filled[i] = surface[i];
                // Interior flats never enter the heap, so they never appear in order and keep
                // their OUTLET pointer.
                if (bordersLift(uplift, size, x, z)) {
                    push(i, filled[i]);
                }
            } else if (edge || under) {
                // Lifted tile edges and submerged cells are outlets too; edges enter
                // at a penalty so they end a drainage only when nothing lower does.
                reached[i] = true;
                // A submerged edge cell takes no penalty.
                filled[i] = under ? surface[i] : surface[i] + EDGE_PENALTY;
                down[i] = ReliefTile.OUTLET;
                push(i, filled[i]);
            }
        }

        int count = 0;
        while (heapSize > 0) {
            final int current = pop();
            // Keys never fall below the popped level, so pops come in non-decreasing filled level;
            // a strictly lower neighbour is always popped earlier.
            order[count++] = current;
            final int cx = current % size;
            final int cz = current / size;
            final float level = filled[current];
            for (int d = 0; d < 8; d++) {
                final int nx = cx + ReliefTile.DX[d];
                final int nz = cz + ReliefTile.DZ[d];
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                    continue;
                }
                final int neighbour = nz * size + nx;
                if (reached[neighbour]) {
                    continue;
                }
                // Each step of the fill rises by at least the quantum.
                reached[neighbour] = true;
                // A pit at surface 8 beside a popped level of 10 fills to 10.001, so it can drain
                // back out.
                filled[neighbour] = Math.max(surface[neighbour] + rough[neighbour], level + FILL_EPSILON);
                // Points back at the cell it was reached from; +4 & 7 gives the opposite
                // direction.
                down[neighbour] = (byte) (d + 4 & 7);
                push(neighbour, filled[neighbour]);
            }
        }

        // Re-point every cell to its steepest strictly lower filled neighbour. Every
        // pointer strictly descends the filled level, so no cycle can form.
        for (int i = 0; i < n; i++) {
            // Outlets stay outlets; only flooded cells are re-pointed.
            if (down[i] == ReliefTile.OUTLET) {
                continue;
            }
            final int cx = i % size;
            final int cz = i / size;
            final float own = filled[i];
            // Any strictly lower neighbour gives a positive fall and so beats -1.
            double steepest = -1.0;
            byte best = down[i];
            for (int d = 0; d < 8; d++) {
                final int nx = cx + ReliefTile.DX[d];
                final int nz = cz + ReliefTile.DZ[d];
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                    continue;
                }
                final float other = filled[nz * size + nx];
                if (other >= own) {
                    continue;
                }
                // A diagonal drop of 1.414 equals a straight drop of 1; that tie goes to the lower
                // direction.
                final double fall = (own - other) / ((d & 1) == 1 ? DIAGONAL : 1.0);
                // Ties keep the lowest direction; a cell with no lower neighbour
                // keeps the pointer the fill gave it.
                if (fall > steepest) {
                    steepest = fall;
                    best = (byte) d;
                }
            }
            down[i] = best;
        }
        return count;
    }

    private static boolean bordersLift(float[] uplift, int size, int x, int z) {
        for (int d = 0; d < 8; d++) {
            final int nx = x + ReliefTile.DX[d];
            final int nz = z + ReliefTile.DZ[d];
            if (nx >= 0 && nz >= 0 && nx < size && nz < size && uplift[nz * size + nx] > 0f) {
                return true;
            }
        }
        return false;
    }

    // --- the long profile ------------------------------------------------

    /** Accumulates area in a reverse pass, then places heights in a forward pass from the outlets. */
    private void raise(ReliefTile tile, int count, int cellSize, double k) {
        final int size = tile.size;
        final float[] area = tile.area;
        final float[] height = tile.height;
        final byte[] down = tile.down;
        // Area counts cells: every cell starts with its own one.
        Arrays.fill(area, 0, size * size, 1f);

        for (int i = 0; i < size * size; i++) {
            // Interior flat cells are not in order, so this is the only place their height is set.
            if (tile.uplift[i] <= 0f) {
                height[i] = base[i];
            }
        }

        // Reverse pop order visits each cell before its receiver, so a cell's area is complete
        // before it is passed on.
        for (int k2 = count - 1; k2 >= 0; k2--) {
            final int c = order[k2];
            if (down[c] != ReliefTile.OUTLET) {
                area[tile.receiver(c)] += area[c];
            }
        }

        final double cellArea = cellSize * (double) cellSize;
        // Forward order sets a receiver's height before any cell that drains into it.
        for (int k2 = 0; k2 < count; k2++) {
            final int c = order[k2];
            final float ground = base[c];
            // Outlets, lifted edges included, sit at the base height, not the domed surface.
            if (down[c] == ReliefTile.OUTLET) {
                height[c] = ground;
                continue;
            }
            final float u = tile.uplift[c];
            final int r = tile.receiver(c);
            if (u <= 0f) {
                // Flat land never sits below its receiver.
                height[c] = Math.max(ground, height[r]);
                continue;
            }
            // Example: k 0.5, uplift 1, cellSize 8, area 1000 cells: 64000 / 10000 = 6.4, sqrt
            // about 2.53, slope about 0.198, rise about 1.58 blocks; a lone cell gives 6.25,
            // capped to 1.
            final double run = cellSize * ((down[c] & 1) == 1 ? DIAGONAL : 1.0);
            // Stream power, capped at the largest slope.
            final double slope = Math.min(MAX_SLOPE,
                    k * u / Math.pow(area[c] * cellArea / AREA_UNIT, CONCAVITY));
            // Never below the ground.
            height[c] = (float) Math.max(ground, height[r] + run * slope);
        }
    }

    // --- main streams -----------------------------------------------------

    /**
     * Marks, at each receiver, the direction to its main inflow: the one with the
     * largest area, the lower cell index breaking ties.
     */
    private static void mainStreams(ReliefTile tile, int count) {
        final int size = tile.size;
        final byte[] main = tile.main;
        // Reset so junction records from earlier solves do not survive.
        Arrays.fill(main, 0, size * size, ReliefTile.OUTLET);

        for (int c = 0; c < size * size; c++) {
            final byte d = tile.down[c];
            if (d == ReliefTile.OUTLET) {
                continue;
            }
            final int r = tile.receiver(c);
            final byte current = main[r];
            if (current == ReliefTile.OUTLET) {
                // Stored from the receiver's side: the direction back toward the donor.
                main[r] = (byte) (d + 4 & 7);
                continue;
            }
            // Compare against the inflow that currently holds the junction.
            final int held = r + ReliefTile.DZ[current] * size + ReliefTile.DX[current];
            // Cells are scanned in ascending index, so on equal area the held inflow always has
            // the lower index and keeps the junction.
            if (tile.area[c] > tile.area[held] || (tile.area[c] == tile.area[held] && c < held)) {
                main[r] = (byte) (d + 4 & 7);
            }
        }
    }

    // --- helpers ----------------------------------------------------------

    /** Deterministic per-cell value in {@code [-1, 1)} from a hash of seed and cell. */
    private static double unit(long seed, int cellX, int cellZ) {
        long h = seed ^ 0x5e11efL ^ cellX * -7046029254386353131L ^ cellZ * -4417276706812531889L;
        h = (h ^ (h >>> 31)) * -4658895280553007687L;
        h = (h ^ (h >>> 29)) * -7723592293110705685L;
        h ^= h >>> 32;
        // The low 32 bits as a signed int, scaled so the minimum gives -1 and the maximum stays
        // just under 1.
        return ((int) h) * 4.656612873077393e-10;
    }

    private void ensureCapacity(int n) {
        // All buffers are replaced together; old contents are dropped, since every solve rewrites
        // what it reads.
        if (surface.length >= n) {
            return;
        }
        base = new float[n];
        surface = new float[n];
        filled = new float[n];
        rough = new float[n];
        reached = new boolean[n];
        order = new int[n];
        heapCells = new int[n];
        heapKeys = new float[n];
    }

    private boolean less(int a, int b) {
        final float ka = heapKeys[a];
        final float kb = heapKeys[b];
        // Equal keys fall back to cell index, so pop order does not depend on push order.
        return ka < kb || ka == kb && heapCells[a] < heapCells[b];
    }

    private void swap(int a, int b) {
        final int cell = heapCells[a];
        heapCells[a] = heapCells[b];
        heapCells[b] = cell;
        final float key = heapKeys[a];
        heapKeys[a] = heapKeys[b];
        heapKeys[b] = key;
    }

    private void push(int cell, float key) {
        // Capacity n suffices: a cell is marked reached before its push, so it is pushed at most
        // once per round.
        int i = heapSize++;
        heapCells[i] = cell;
        heapKeys[i] = key;
        while (i > 0) {
            // Parent of slot i is (i - 1) / 2.
            final int parent = i - 1 >>> 1;
            if (!less(i, parent)) {
                break;
            }
            swap(i, parent);
            i = parent;
        }
    }

    private int pop() {
        final int top = heapCells[0];
        final int last = --heapSize;
        if (last > 0) {
            heapCells[0] = heapCells[last];
            heapKeys[0] = heapKeys[last];
            int i = 0;
            while (true) {
                final int left = 2 * i + 1;
                if (left >= last) {
                    break;
                }
                // Takes the smaller of the two children, when the right one exists.
                final int child = left + 1 < last && less(left + 1, left) ? left + 1 : left;
                if (!less(child, i)) {
                    break;
                }
                swap(i, child);
                i = child;
            }
        }
        return top;
    }
}
