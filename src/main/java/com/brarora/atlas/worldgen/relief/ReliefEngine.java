package com.brarora.atlas.worldgen.relief;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.cache.SnapshotCache;
import com.brarora.atlas.worldgen.river.MeanderWarp;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds the relief surface from drainage networks that are solved per tile on
 * demand and cached. The surface at a point is a soft minimum over the channel
 * pieces of nearby cells, each rising away from its channel floor along a
 * hillslope.
 */
public final class ReliefEngine {

    /** Side of one drainage cell, in blocks. */
    public static final int CELL = 32;
    /** Side of one tile body, in cells. */
    public static final int TILE_CELLS = 128;
    /** Cells of margin solved around each tile. */
    public static final int APRON_CELLS = 64;

    /**
     * Cells whose area is below this carry no channel pieces, even when they have an outlet.
     */
    static final float CHANNEL_AREA = 4f;
    /**
     * Neighbour radius in cells. RINGS and the Memo buffers are sized from it as a 13 by 13
     * square.
     */
    static final int REACH = 6;

    static final double FLOOR_PER_CELL = 3.5;
    static final double FLOOR_MAX = 72.0;
    static final double HILLSLOPE = 0.55;
    /** Relative swing of the hillslope by the steepness noise. */
    static final double HILLSLOPE_SWING = 0.35;
    static final double HILLSLOPE_SCALE = 700.0;
    /** Uplift at which the hillslope reaches full strength. */
    static final double HILLSLOPE_UPLIFT = 0.45;
    static final double STEEPEN = 0.3;
    static final double STEEPEN_RUN = 60.0;
    static final double GULLY_RUN = 16.0;
    static final double SOFTNESS = 6.0;
    /** Distance under which two channel pieces share their weight. */
    static final double SAME_LINE = 48.0;

    private static final double RELEVANT = 5.0;
    /**
     * Stride of one found piece in Memo.found: the seven outputs of piece, then the cell weight in
     * slot 7.
     */
    private static final int FOUND = 8;
    private static final double PRUNE = 6.0;

    /** Spacing of the cached sample lattice, in blocks. */
    static final int LATTICE = 4;
    /**
     * Lattice run is stored in sixteenths of a block, so the 16-bit field holds at most 4095.94.
     */
    private static final double RUN_UNIT = 16.0;
    /**
     * Channel distance is stored in quarters of a block, so the 15-bit field holds at most
     * 8191.75.
     */
    private static final double CHANNEL_UNIT = 4.0;

    /**
     * Per-thread slots of recently used tiles, overwritten round robin.
     */
    private static final int MEMO_SLOTS = 8;

    private static final int SALT_ROUGH = 0x5E11EF01;
    private static final int SALT_STEEP = 0x5E11EF02;
    private static final int SALT_NARROWS = 0x5E11EF03;
    static final double NARROWS_SCALE = 600.0;

    /**
     * Pairs of (dx, dz) cell offsets, nearest first, so that the pruning in network gets a low
     * bound early.
     */
    private static final int[] RINGS = rings();

    private final ReliefGuide guide;
    private final MeanderWarp warp;
    private final FastNoiseLite roughness;
    private final FastNoiseLite steepness;
    private final FastNoiseLite narrows;
    private final Gullies gullies;
    private final int maxCachedTiles;

    private final Map<Long, ReliefTile> tiles = new ConcurrentHashMap<>();
    private final Map<Long, Object> solving = new ConcurrentHashMap<>();
    private final AtomicLong solved = new AtomicLong();
    /**
     * Logical time for least-recently-used eviction; only cache misses advance it.
     */
    private final AtomicLong clock = new AtomicLong();

    /**
     * Scratch state is per thread and shared by every call on that thread, so network, sample and
     * exact must not be re-entered while their results are still being read.
     */
    private final ThreadLocal<Memo> memos = ThreadLocal.withInitial(Memo::new);

    private final SnapshotCache lattice = new SnapshotCache(19);

    static final double CREST_BAND = 0.5;

    public ReliefEngine(ReliefGuide guide, MeanderWarp warp, int maxCachedTiles) {
        this.guide = Objects.requireNonNull(guide, "guide");
        this.warp = Objects.requireNonNull(warp, "warp");
        // The cache never holds fewer than four tiles.
        this.maxCachedTiles = Math.max(4, maxCachedTiles);
        long seed = guide.worldSeed();
        this.roughness = new FastNoiseLite(
                NoiseSettings.simplex(salted(seed, SALT_ROUGH), 1.0 / 128.0)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.steepness = new FastNoiseLite(
                NoiseSettings.simplex(salted(seed, SALT_STEEP), 1.0 / HILLSLOPE_SCALE)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.narrows = new FastNoiseLite(
                NoiseSettings.simplex(salted(seed, SALT_NARROWS), 1.0 / NARROWS_SCALE)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.gullies = new Gullies(seed ^ 0x60111E5L);
    }

    /**
     * Gives each noise its own int seed, so the three noises differ although they share the world
     * seed.
     */
    private static int salted(long seed, int salt) {
        long h = seed * 0x9E3779B97F4A7C15L + salt;
        h = (h ^ (h >>> 32)) * 0xD6E8FEB86659FD93L;
        return (int) (h ^ (h >>> 32));
    }

    /** How many tiles have been solved. */
    public long tilesSolved() {
        return solved.get();
    }

    /** Fills {@code out} with what the relief makes of (x, z). */
    public void sample(double x, double z, double uplift, ReliefSample out) {
        // Cleared first: if the exact fallback finds no floor, out stays cleared.
        out.clear();
        Memo memo = memos.get();
        /* Bicubic interpolation over a 4x4 block of cached lattice samples. */
        double sx = x / LATTICE, sz = z / LATTICE;
        // The block starts one sample before the point. For x = 10: sx = 2.5, bx = 1, fx = 0.5,
        // and the spline runs between the samples at blocks 8 and 12.
        int bx = (int) Math.floor(sx) - 1, bz = (int) Math.floor(sz) - 1;
        double fx = sx - (bx + 1), fz = sz - (bz + 1);
        double[] rowG = memo.rows, rowS = memo.slopes, p = memo.points;
        double[] g = memo.grid;
        double run = 0, channel = 0;
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                long packed = lattice(bx + i, bz + j, memo);
                float gr = Float.intBitsToFloat((int) packed);
                // A NaN sample is cached as such, so every point whose 4x4 block touches it goes
                // through exact.
                if (Float.isNaN(gr)) {
                    /* No usable lattice sample here: evaluate the point directly. */
                    exact(x, z, out, memo);
                    return;
                }
                p[i] = gr;
                g[j * 4 + i] = gr;

                if (j >= 1 && j <= 2 && i >= 1 && i <= 2) {
                    /* Run and channel distance are blended bilinearly from the inner four samples. */
                    double wgt = (i == 1 ? 1 - fx : fx) * (j == 1 ? 1 - fz : fz);
                    run += wgt * ((packed >>> 32) & 0xFFFF) / RUN_UNIT;
                    channel += wgt * ((packed >>> 48) & 0x7FFF) / CHANNEL_UNIT;
                }
            }
            // rowS holds each row's slope along x; interpolating it along z gives the x gradient.
            rowG[j] = cubic(p[0], p[1], p[2], p[3], fx);
            rowS[j] = cubicSlope(p[0], p[1], p[2], p[3], fx);
        }
        double ground = cubic(rowG[0], rowG[1], rowG[2], rowG[3], fz);
        /* Slopes per lattice step, converted to per block. */
        double gx = cubic(rowS[0], rowS[1], rowS[2], rowS[3], fz) / LATTICE;
        double gz = cubicSlope(rowG[0], rowG[1], rowG[2], rowG[3], fz) / LATTICE;

        /*
         * Structure tensor of the central-difference gradients at the inner four
         * samples; its main axis gives the lie of the land.
         */
        double hxx = 0, hxz = 0, hzz = 0;
        for (int j = 1; j <= 2; j++) {
            for (int i = 1; i <= 2; i++) {
                double wgt = (i == 1 ? 1 - fx : fx) * (j == 1 ? 1 - fz : fz);
                double sxC = (g[j * 4 + i + 1] - g[j * 4 + i - 1]) / (2 * LATTICE);
                double szC = (g[(j + 1) * 4 + i] - g[(j - 1) * 4 + i]) / (2 * LATTICE);
                hxx += wgt * sxC * sxC;
                hxz += wgt * sxC * szC;
                hzz += wgt * szC * szC;
            }
        }
        // mag is the root of the tensor's trace. Below 1e-6 the land is flat and the axis is
        // undefined, so the plain gradient is used at full cresting.
        double mag = Math.sqrt(hxx + hzz);
        if (mag < 1e-6) {
            finish(x, z, ground, gx, gz, gx, gz, 1, run, channel, out, memo);
            return;
        }
        // The angle of the tensor's main axis. Its sign is ambiguous, so the next lines turn it
        // towards the interpolated gradient.
        double ang = 0.5 * Math.atan2(2 * hxz, hxx - hzz);
        double ex = Math.cos(ang), ez = Math.sin(ang);
        double slope = gx * ex + gz * ez;
        double cx = (slope < 0 ? -mag : mag) * ex, cz = (slope < 0 ? -mag : mag) * ez;
        // Near 0 where the gradient along the axis is small compared with the sample gradients, as
        // on a crest or valley line. It is full from half of mag upward.
        double cresting = smoothstep(0, CREST_BAND, Math.abs(slope) / mag);
        finish(x, z, ground, gx, gz, cx, cz, cresting, run, channel, out, memo);
    }

    /** Evaluates the network directly, with central differences for the gradient. */
    private void exact(double x, double z, ReliefSample out, Memo memo) {
        double h = network(x, z, memo);
        if (Double.isNaN(h)) {
            return;
        }
        double r = 1;
        // Neighbours lie one block away. If either neighbour on an axis has no floor, that axis
        // gets a zero gradient.
        double hE = network(x + r, z, memo), hW = network(x - r, z, memo);
        double hS = network(x, z + r, memo), hN = network(x, z - r, memo);
        double gx = Double.isNaN(hE) || Double.isNaN(hW) ? 0 : (hE - hW) / (2 * r);
        double gz = Double.isNaN(hS) || Double.isNaN(hN) ? 0 : (hS - hN) / (2 * r);
        /* Re-evaluates the centre so that memo holds its run and channel again. */
        network(x, z, memo);
        finish(x, z, h, gx, gz, gx, gz, 1, memo.run, memo.channel, out, memo);
    }

    private void finish(double x, double z, double ground, double gx, double gz,
                        double cx, double cz, double cresting, double run, double channel,
                        ReliefSample out, Memo memo) {
        out.ground = ground;
        out.face = Math.sqrt(gx * gx + gz * gz);
        out.channel = channel;
        gullies.at(x, z, cx, cz, cresting, memo.gully);
        // There is no gully on the channel floor. Gullies reach full strength 16 blocks up the
        // hillslope.
        out.gully = memo.gully[0] * smoothstep(0, GULLY_RUN, run);
        out.flute = memo.gully[1];
    }

    /** One cached lattice sample, packed as float ground, 16-bit run and 15-bit channel distance. */
    private long lattice(int j, int k, Memo memo) {
        long key = SnapshotCache.key(j, k);
        long cached = lattice.get(key);
        if (cached != Long.MIN_VALUE) {
            return cached;
        }
        double gr = network(j * (double) LATTICE, k * (double) LATTICE, memo);
        long run = Math.clamp(Math.round(memo.run * RUN_UNIT), 0, 0xFFFF);
        // When no piece is found the channel distance is infinite. It is capped before scaling and
        // then clamped to the field's maximum.
        long channel = Math.clamp(Math.round(Math.min(memo.channel, 1_000_000.0) * CHANNEL_UNIT), 0, 0x7FFF);
        // Bits 0-31 hold ground, bits 32-47 run and bits 48-62 channel. Bit 63 is never set, so a
        // packed value never equals the Long.MIN_VALUE miss marker.
        long packed = (Float.floatToRawIntBits((float) gr) & 0xFFFFFFFFL)
                | (run << 32) | (channel << 48);
        lattice.put(key, packed);
        return packed;
    }

    /** Catmull-Rom spline between b and c. */
    private static double cubic(double a, double b, double c, double d, double t) {
        return 0.5 * (2 * b + (c - a) * t
                + (2 * a - 5 * b + 4 * c - d) * t * t
                + (3 * b - a - 3 * c + d) * t * t * t);
    }

    private static double cubicSlope(double a, double b, double c, double d, double t) {
        return 0.5 * ((c - a) + 2 * (2 * a - 5 * b + 4 * c - d) * t
                + 3 * (3 * b - a - 3 * c + d) * t * t);
    }

    /**
     * The blended floor height at (x, z) from the channel pieces of nearby cells;
     * also leaves the run and nearest channel distance in {@code memo}. NaN where
     * the tile is not lifted or no piece is found.
     */
    private double network(double x, double z, Memo memo) {
        // Reset first, so that every NaN return leaves run 0 and channel infinite.
        memo.run = 0;
        memo.channel = Double.POSITIVE_INFINITY;
        double[] q = memo.warped;
        // Cells, tiles and pieces are found in warped coordinates. The steepness noise below is
        // sampled at the unwarped point.
        warp.at(x, z, q);
        double qx = q[0], qz = q[1];
        int cx = (int) Math.floor(qx / CELL), cz = (int) Math.floor(qz / CELL);
        int tx = Math.floorDiv(cx, TILE_CELLS), tz = Math.floorDiv(cz, TILE_CELLS);
        ReliefTile tile = tile(tx, tz, memo);
        if (!tile.lifted) {
            return Double.NaN;
        }

        // Zero where uplift is 0 and full from 0.45, then scaled by 1 + 0.35 times the steepness
        // noise.
        double hillside = HILLSLOPE * smoothstep(0, HILLSLOPE_UPLIFT, nodeUplift(tile, qx, qz))
                * (1 + HILLSLOPE_SWING * steepness.sample(x, z));

        int size = tile.size;
        double nearest = Double.POSITIVE_INFINITY, lowest = memo.channel;
        double total = 0;
        int found = 0;

        double[] current = memo.piece;
        double[] pieces = memo.found;
        for (int k = 0; k < RINGS.length; k += 2) {
            int nx = cx + RINGS[k], nz = cz + RINGS[k + 1];
            if (!tile.holds(nx, nz, 2)) {
                continue;
            }
            int c = tile.index(nx, nz);
            // Cells with no outlet, or below the channel area, add nothing.
            if (tile.down[c] == ReliefTile.OUTLET || tile.area[c] < CHANNEL_AREA) {
                continue;
            }
            int r = tile.receiver(c);
            double ox = nx * (double) CELL + CELL * 0.5, oz = nz * (double) CELL + CELL * 0.5;
            double remote = Math.hypot(qx - ox, qz - oz);
            // Weight 1 within 176 blocks of the cell centre and 0 beyond 208.
            double weight = reachFade(remote);
            if (weight <= 0) {
                continue;
            }
            // A penalty of at least zero: exp(-(e + penalty) / 6) equals weight * exp(-e / 6), so it
            // folds the weight into the soft minimum. For weight 0.5, penalty is about 4.16.
            double penalty = -SOFTNESS * Math.log(weight);

            /* Skips cells whose pieces cannot come within 36 of the lowest piece so far. */
            if (lowest != Double.POSITIVE_INFINITY) {
                double beyond = Math.max(0, Math.hypot(qx - ox, qz - oz) - CELL * 2);
                double span = floor(tile.area[c]) * ReliefSolver.BASINS;
                double peak = tile.height[r] + hillside * Math.max(0, beyond - span) + penalty;
                // The margin of 36 is six softness units, a term of about exp(-6), roughly 0.0025,
                // relative to the lowest.
                if (peak > lowest + SOFTNESS * PRUNE) {
                    continue;
                }
            }

            float oH = tile.height[c], rH = tile.height[r];
            /*
             * The channel runs through the midpoints towards the upstream and the
             * downstream cell; the cell centre is rounded off between them.
             */
            double bQx = (ox + (nx + tile.DX[tile.down[c]]) * (double) CELL + CELL * 0.5) * 0.5;
            double bQz = (oz + (nz + tile.DZ[tile.down[c]]) * (double) CELL + CELL * 0.5) * 0.5;
            double bH = (oH + rH) * 0.5;
            double fQx = ox, fQz = oz, fH = oH;
            if (tile.main[c] != ReliefTile.OUTLET) {
                // The upstream neighbour along the main inflow, indexed as DZ rows of size plus DX
                // columns. nodeUplift relies on the same layout.
                int u = c + tile.DZ[tile.main[c]] * size + tile.DX[tile.main[c]];
                fQx = (ox + (nx + tile.DX[tile.main[c]]) * (double) CELL + CELL * 0.5) * 0.5;
                fQz = (oz + (nz + tile.DZ[tile.main[c]]) * (double) CELL + CELL * 0.5) * 0.5;
                fH = (oH + tile.height[u]) * 0.5;
            }
            // The midpoint of a quadratic curve from f to b with the cell centre as control point.
            // On a straight channel this is the centre itself; with no main inflow, f is the
            // centre.
            double aX = 0.25 * fQx + 0.5 * ox + 0.25 * bQx;
            double aZ = 0.25 * fQz + 0.5 * oz + 0.25 * bQz;
            double aY = 0.25 * fH + 0.5 * oH + 0.25 * bH;
            // The floor half-width is scaled by the cell's narrows value and averaged at the
            // midpoints in the same way as the heights.
            double oWidth = floor(tile.area[c]) * tile.narrows[c];
            double bWidth = (oWidth + floor(tile.area[r]) * tile.narrows[r]) * 0.5;
            double fWidth = oWidth;
            if (tile.main[c] != ReliefTile.OUTLET) {
                int u = c + tile.DZ[tile.main[c]] * size + tile.DX[tile.main[c]];
                fWidth = (oWidth + floor(tile.area[u]) * tile.narrows[u]) * 0.5;
            }
            double aWidth = 0.25 * fWidth + 0.5 * oWidth + 0.25 * bWidth;

            // Pieces in order: upstream midpoint to the rounded corner, corner to downstream
            // midpoint, downstream midpoint to the receiver's corner.
            for (int p = 0; p < 3; p++) {
                boolean reached;
                if (p == 0) {
                    reached = piece(qx, qz, fQx, fQz, fH, aX, aZ, aY,
                            fWidth, aWidth, hillside, current);
                } else if (p == 1) {
                    reached = piece(qx, qz, aX, aZ, aY, bQx, bQz, bH,
                            aWidth, bWidth, hillside, current);
                } else {
                    /*
                     * A third piece joins the downstream midpoint to the receiver's
                     * rounded corner, unless the receiver's main inflow is this cell
                     * or the receiver has no outlet.
                     */
                    byte receiverMain = tile.main[r];
                    // The direction from the receiver back to this cell. When it is the receiver's
                    // main inflow, the receiver's own first piece already starts at bQ, and a
                    // third piece would count that stretch twice.
                    int back = (tile.down[c] + 4) & 7;
                    if (receiverMain == back || tile.down[r] == ReliefTile.OUTLET) {
                        continue;
                    }
                    int nx2 = nx + tile.DX[tile.down[c]], nz2 = nz + tile.DZ[tile.down[c]];
                    double gx = nx2 * (double) CELL + CELL * 0.5;
                    double gz = nz2 * (double) CELL + CELL * 0.5;
                    double cQx = gx, cQz = gz;
                    if (receiverMain != ReliefTile.OUTLET) {
                        cQx = (gx + (nx2 + tile.DX[receiverMain]) * (double) CELL + CELL * 0.5) * 0.5;
                        cQz = (gz + (nz2 + tile.DZ[receiverMain]) * (double) CELL + CELL * 0.5) * 0.5;
                    }
                    double dQx = (gx + (nx2 + tile.DX[tile.down[r]]) * (double) CELL + CELL * 0.5) * 0.5;
                    double dQz = (gz + (nz2 + tile.DZ[tile.down[r]]) * (double) CELL + CELL * 0.5) * 0.5;
                    double eX = 0.25 * cQx + 0.5 * gx + 0.25 * dQx;
                    double eZ = 0.25 * cQz + 0.5 * gz + 0.25 * dQz;
                    reached = piece(qx, qz, bQx, bQz, bH, eX, eZ, rH, bWidth,
                            floor(tile.area[r]) * tile.narrows[r], hillside, current);
                }
                if (reached) {
                    nearest = Math.min(nearest, current[3]);
                    System.arraycopy(current, 0, pieces, found * FOUND, 7);
                    pieces[found * FOUND + 7] = weight;
                    // lowest is the lowest piece height plus its penalty, so no kept term exceeds
                    // exp(0).
                    lowest = Math.min(lowest, current[0] + penalty);
                    found++;
                }
            }
        }
        if (found == 0) {
            return Double.NaN;
        }

        double height = 0;
        /* Only pieces within 30 of the lowest take part in the blend. */
        double cutoff = lowest + SOFTNESS * RELEVANT;
        int[] keep = memo.kept;
        int keeping = 0;
        // The piece that set lowest always passes this test, so total is positive and its log is
        // finite.
        for (int k = 0; k < found; k++) {
            int at = k * FOUND;
            // Written as a negation, so that NaN values are dropped as well.
            if (!(pieces[at] - SOFTNESS * Math.log(pieces[at + 7]) <= cutoff)) {
                continue;
            }
            keep[keeping++] = at;
        }
        for (int m = 0; m < keeping; m++) {
            int at = keep[m];
            double e = pieces[at];
            double wgt = pieces[at + 7];
            /*
             * Pieces lying close to one another at a similar height share their
             * weight, so that parallel pieces do not count twice.
             */
            double factor = 1.0;
            for (int n = 0; n < keeping; n++) {
                int other = keep[n];
                if (n == m) {
                    continue;
                }
                double dx = pieces[other + 4] - pieces[at + 4], dz = pieces[other + 5] - pieces[at + 5];
                double apart = dx * dx + dz * dz;
                if (apart >= SAME_LINE * SAME_LINE) {
                    continue;
                }
                // The edges are reversed: the value is 1 at 24 blocks apart or closer and 0 at 48.
                double shared = smoothstep(SAME_LINE, SAME_LINE * 0.5, Math.sqrt(apart));
                if (!(shared > 0)) {
                    continue;
                }
                // Two identical pieces of weight 1 each get a factor of 2, so together they count
                // as one.
                factor += shared * Math.exp(-Math.abs(pieces[other] - e) / SOFTNESS) * pieces[other + 7];
            }
            // Never above 1 / factor, since e + penalty is at least lowest.
            double counted = Math.exp((lowest - e) / SOFTNESS) * wgt / factor;
            total += counted;
            height += counted * pieces[at + 6];
        }
        // Run is averaged with the same weights as the height.
        memo.run = height / total;
        memo.channel = nearest;
        // A soft minimum of -6 ln of the sum of weight / factor * exp(-e / 6). One piece of weight
        // 1 gives e. Two far-apart pieces of equal height and weight 1 give e - 4.16.
        return lowest - SOFTNESS * Math.log(total);
    }

    /** Fades a cell's contribution out between 5.5 and 6.5 cells away. */
    private static double reachFade(double radius) {
        return smoothstep((REACH + 0.5) * CELL, (REACH - 0.5) * CELL, radius);
    }

    /** The uplift interpolated bilinearly between the cell nodes. */
    private static double nodeUplift(ReliefTile tile, double qx, double qz) {
        // Nodes sit at cell centres, hence the half-cell shift.
        double gx = qx / CELL - 0.5, gz = qz / CELL - 0.5;
        int cx = (int) Math.floor(gx), cz = (int) Math.floor(gz);
        double fx = gx - cx, fz = gz - cz;
        int i = tile.index(cx, cz);
        int size = tile.size;
        float[] u = tile.uplift;
        return (u[i] * (1 - fx) + u[i + 1] * fx) * (1 - fz)
                + (u[i + size] * (1 - fx) + u[i + size + 1] * fx) * fz;
    }

    /** Channel floor half-width, growing with drainage area up to a maximum. */
    private static double floor(float area) {
        // Area 100 gives 35. The cap of 72 is reached at an area of about 423.
        return Math.min(FLOOR_MAX, FLOOR_PER_CELL * Math.sqrt(area));
    }

    /**
     * One stretch of channel seen from (qx, qz): the floor height interpolated
     * along the segment, plus a hillslope rising beyond the floor width, steepened
     * further out. Writes height, gradient, distance, nearest point and run.
     */
    private static boolean piece(double qx, double qz, double ax, double az, double ha,
                                 double bx, double bz, double hb,
                                 double sillA, double sillB, double hillslope, double[] out) {
        double dx = bx - ax, dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // A segment with coinciding ends yields no piece.
        if (len2 < 1e-6) {
            return false;
        }
        double raw = ((qx - ax) * dx + (qz - az) * dz) / len2;
        double t = Math.clamp(raw, 0, 1);
        double qX = ax + t * dx, qZ = az + t * dz;
        double dqx = qx - qX, dqz = qz - qZ;
        double distance = Math.sqrt(dqx * dqx + dqz * dqz);

        // Distance beyond the floor half-width, which is interpolated between the two sills along
        // the segment.
        double run = Math.max(0.0, distance - (sillA + (sillB - sillA) * t));
        // The factor is 1 at the floor edge and grows to 1.3 from 60 blocks out.
        double steepen = 1.0 + STEEPEN * smoothstep(0, STEEPEN_RUN, run);

        /* Before the segment's start the floor keeps sloping; past its end it stays level. */
        double s = raw < 0 ? raw : t;
        double height = ha + (hb - ha) * s + hillslope * run * steepen;

        double gx = 0, gz = 0;
        if (run > 0 && distance > 1e-9) {
            gx = hillslope * steepen * dqx / distance;
            gz = hillslope * steepen * dqz / distance;
        }

        if (raw < 1) {
            // The floor's slope along the segment, (hb - ha) / len per unit of d / len. Past the
            // end the floor is level, so it is left out there.
            double slope = (hb - ha) / len2;
            gx += slope * dx;
            gz += slope * dz;
        }

        out[0] = height;
        out[1] = gx;
        out[2] = gz;
        out[3] = distance;
        out[4] = qX;
        out[5] = qZ;
        out[6] = run;
        return true;
    }

    ReliefTile tile(int tx, int tz) {
        return tile(tx, tz, memos.get());
    }

    /** The floor beneath a point, for callers that want only that. */
    public double floor(double x, double z) {
        return network(x, z, memos.get());
    }

    /** The solved height at one cell's node, NaN where the tile is not lifted. */
    public double nodeHeight(int cellX, int cellZ) {
        ReliefTile tile = tile(Math.floorDiv(cellX, TILE_CELLS), Math.floorDiv(cellZ, TILE_CELLS), memos.get());
        return tile.lifted ? tile.height[tile.index(cellX, cellZ)] : Double.NaN;
    }

    /** The drainage network of the tile holding a cell. */
    public ReliefNetwork network(int cellX, int cellZ) {
        return new ReliefNetwork(tile(Math.floorDiv(cellX, TILE_CELLS), Math.floorDiv(cellZ, TILE_CELLS)));
    }

    private ReliefTile tile(int tx, int tz, Memo memo) {
        long key = ReliefTile.key(tx, tz);
        // lastKey means something only once last is set.
        if (memo.last != null && memo.lastKey == key) {
            return memo.last;
        }
        for (int i = 0; i < MEMO_SLOTS; i++) {
            ReliefTile tile = memo.tiles[i];
            if (tile != null && memo.keys[i] == key) {
                // Memo hits stamp the tile with the current clock without advancing it.
                tile.lastUsed = clock.get();
                memo.last = tile;
                memo.lastKey = key;
                return tile;
            }
        }
        // Eviction removes a tile only from this map. A thread still holding it in its slots keeps
        // using it until the slot is overwritten.
        ReliefTile tile = tiles.get(key);
        if (tile == null) {
            tile = solveOnce(key, tx, tz);
        }
        tile.lastUsed = clock.incrementAndGet();
        int slot = memo.next;
        memo.keys[slot] = key;
        memo.tiles[slot] = tile;
        memo.next = (slot + 1) % MEMO_SLOTS;
        memo.last = tile;
        memo.lastKey = key;
        return tile;
    }

    /** A tile is solved once; everyone waiting on it gets the same tile. */
    private ReliefTile solveOnce(long key, int tx, int tz) {
        // One lock object per key while it is being solved. The finally block removes only this
        // object, never a later lock for the same key.
        Object lock = solving.computeIfAbsent(key, k -> new Object());
        try {
            synchronized (lock) {
                // Checked again under the lock, since an earlier holder may already have stored
                // the tile.
                ReliefTile existing = tiles.get(key);
                if (existing != null) {
                    return existing;
                }
                ReliefTile fresh = new ReliefTile(tx, tz, TILE_CELLS, APRON_CELLS);
                ReliefSolver.solve(guide, roughness, narrows, CELL, fresh);
                // Counts every solve, including a tile solved again after it was evicted.
                solved.incrementAndGet();
                fresh.lastUsed = clock.incrementAndGet();
                // Covers a solver that took a newer lock object after the first one was removed.
                ReliefTile raced = tiles.putIfAbsent(key, fresh);
                existing = raced == null ? fresh : raced;
                if (raced == null) {
                    // Only the thread whose tile was inserted evicts.
                    evictBeyondLimit();
                }
                return existing;
            }
        } finally {
            solving.remove(key, lock);
        }
    }

    private void evictBeyondLimit() {
        // Each removal scans every tile and drops the one with the oldest stamp. The fresh tile
        // carries the newest clock value.
        while (tiles.size() > maxCachedTiles) {
            Map.Entry<Long, ReliefTile> oldest = null;
            for (Map.Entry<Long, ReliefTile> it : tiles.entrySet()) {
                if (oldest == null || it.getValue().lastUsed < oldest.getValue().lastUsed) {
                    oldest = it;
                }
            }
            if (oldest == null) {
                return;
            }
            tiles.remove(oldest.getKey(), oldest.getValue());
        }
    }

    /** The neighbouring cell offsets inside REACH, nearest first. */
    private static int[] rings() {
        int side = REACH * 2 + 1;
        Integer[] order = new Integer[side * side];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Ties are ordered by index, so the order is deterministic. The corners of the square lie
        // beyond six cells and are faded to zero by reachFade.
        Arrays.sort(order, (a, b) -> {
            int ax = a % side - REACH, az = a / side - REACH;
            int bx = b % side - REACH, bz = b / side - REACH;
            int d1 = ax * ax + az * az, d2 = bx * bx + bz * bz;
            return d1 != d2 ? Integer.compare(d1, d2) : Integer.compare(a, b);
        });
        int[] out = new int[order.length * 2];
        for (int i = 0; i < order.length; i++) {
            out[2 * i] = order[i] % side - REACH;
            out[2 * i + 1] = order[i] / side - REACH;
        }
        return out;
    }

    static double smoothstep(double edge0, double edge1, double value) {
        // With edge0 greater than edge1 the step falls instead of rising, as reachFade and the
        // weight sharing use it.
        double u = Math.clamp((value - edge0) / (edge1 - edge0), 0, 1);
        return u * u * (3 - 2 * u);
    }

    private static final class Memo {
        final long[] keys = new long[MEMO_SLOTS];
        final ReliefTile[] tiles = new ReliefTile[MEMO_SLOTS];
        ReliefTile last;
        long lastKey;
        int next;
        /**
         * piece writes seven values; the eighth slot is left unused.
         */
        final double[] piece = new double[8];
        /**
         * Up to three pieces from each of the 169 ring cells, FOUND values each.
         */
        final double[] found = new double[(REACH * 2 + 1) * (REACH * 2 + 1) * 3 * FOUND];
        final double[] gully = new double[2];
        final double[] warped = new double[2];
        final double[] points = new double[4];
        final double[] rows = new double[4];
        final double[] slopes = new double[4];
        final int[] kept = new int[(REACH * 2 + 1) * (REACH * 2 + 1) * 3];
        final double[] grid = new double[16];
        double run;
        double channel;
    }
}
