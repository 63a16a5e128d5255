package com.brarora.atlas.worldgen.river;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.landform.TerrainProbe;
import com.brarora.atlas.worldgen.terrain.LayeredTerrainNoise;

import org.jspecify.annotations.Nullable;

/**
 * The domain warp that bends rivers.
 *
 * <p>A sample point is shifted by two noise fields per axis: a meander field, always applied, and
 * a broad field whose strength fades out where the range hint reports mountains.
 */
public final class MeanderWarp {

    /** Lateral excursion of the meander field. */
    static final double MEANDER_AMPLITUDE = 20.0;
    /** Lateral excursion of the broad field on lowland. */
    static final double BROAD_AMPLITUDE = 28.0;
    /** Combined amplitude of both fields. */
    public static final double AMPLITUDE = 48.0;
    /** Wavelength of the meander field in blocks. */
    static final double SCALE = 320;
    /** Wavelength of the broad field in blocks. */
    static final double BROAD_SCALE = 1_100;
    /** Salts picking this layer's seeds out of the world seed; see {@link LayeredTerrainNoise}. */
    private static final int SALT_X = 0x21FE0001;
    /**
     * Distinct salts give each of the four fields its own seed.
     */
    private static final int SALT_Z = 0x21FE0002;
    private static final int SALT_BROAD_X = 0x21FE0003;
    private static final int SALT_BROAD_Z = 0x21FE0004;

    /** Fixed-point iterations used to invert the warp. */
    private static final int UNWARP_STEPS = 8;

    /** Central-difference step for the warp's Jacobian in {@link #unwarpDirection}. */
    private static final double DIFFERENCE = 1.0;

    private final FastNoiseLite noiseX;
    private final FastNoiseLite noiseZ;
    private final FastNoiseLite broadX;
    private final FastNoiseLite broadZ;
    /** Range hint that fades the broad field out over mountains; {@code null} leaves it at full strength. */
    private final @Nullable TerrainProbe ranges;

    /** Range hint at which the broad field starts to fade. */
    static final float BROAD_MOUNTAIN_FROM = 0.02F;
    /** Range hint at which the broad field is gone. */
    static final float BROAD_MOUNTAIN_TO = 0.2F;
    /** Central-difference step for the second derivatives in {@link #hessian}. */
    private static final double CURVE_STEP = 8.0;

    public MeanderWarp(long worldSeed) {
        this(worldSeed, null);
    }

    public MeanderWarp(long worldSeed, @Nullable TerrainProbe ranges) {
        this.ranges = ranges;
        // The meander field has two fBm octaves at 1/320; the broad field is a single layer at
        // 1/1100.
        NoiseSettings layer = NoiseSettings.simplex(0, 1.0 / SCALE)
                .withFractal(NoiseSettings.FractalType.FBM, 2);
        this.noiseX = new FastNoiseLite(layer.withSeed(LayeredTerrainNoise.layerSeed(worldSeed, SALT_X)));
        this.noiseZ = new FastNoiseLite(layer.withSeed(LayeredTerrainNoise.layerSeed(worldSeed, SALT_Z)));

        NoiseSettings broad = NoiseSettings.simplex(0, 1.0 / BROAD_SCALE);
        this.broadX = new FastNoiseLite(broad.withSeed(LayeredTerrainNoise.layerSeed(worldSeed, SALT_BROAD_X)));
        this.broadZ = new FastNoiseLite(broad.withSeed(LayeredTerrainNoise.layerSeed(worldSeed, SALT_BROAD_Z)));
    }

    /**
     * Inverts the warp: finds the point whose warped position is {@code (px, pz)} by fixed-point
     * iteration and writes it to {@code out[0..1]}.
     */
    public void unwarp(double px, double pz, double[] out) {
        // Solves x = p - shift(x) starting from p itself. There is no convergence test: it always
        // runs exactly UNWARP_STEPS rounds, so the result is only as close as eight rounds get.
        double x = px;
        double z = pz;
        for (int i = 0; i < UNWARP_STEPS; i++) {
            // The fade depends on where the current estimate lies, so it is looked up again each
            // round.
            double lowland = lowland(x, z);
            // Both next values are computed before either is stored, so shiftZ sees the same old x
            // as shiftX.
            double nextX = px - shiftX(x, z, lowland);
            double nextZ = pz - shiftZ(x, z, lowland);
            x = nextX;
            z = nextZ;
        }
        out[0] = x;
        out[1] = z;
    }

    /** Warped x coordinate of {@code (x, z)}. */
    public double x(double x, double z) { return x + shiftX(x, z, lowland(x, z)); }

    /** Warped z coordinate of {@code (x, z)}; see {@link #x(double, double)}. */
    public double z(double x, double z) { return z + shiftZ(x, z, lowland(x, z)); }

    /** Writes both warped coordinates of {@code (x, z)} to {@code out[0..1]}, sharing one range lookup. */
    public void at(double x, double z, double[] out) {
        double lowland = lowland(x, z);
        out[0] = x + shiftX(x, z, lowland);
        out[1] = z + shiftZ(x, z, lowland);
    }

    /**
     * Broad-field weight: 1 on lowland, easing to 0 as the range hint climbs from
     * {@link #BROAD_MOUNTAIN_FROM} to {@link #BROAD_MOUNTAIN_TO}.
     */
    double lowland(double x, double z) {
        if (ranges == null) {
            return 1.0;
        }
        float mask = ranges.rangeHint(x, z);
        if (mask <= BROAD_MOUNTAIN_FROM) {
            return 1.0;
        }
        // Smoothstep over the fade band. For example, mask 0.11 gives t = 0.09 / 0.18 = 0.5 and a
        // weight of 0.5; any mask at or above 0.2 gives 0.
        double t = Math.min(1.0, (mask - BROAD_MOUNTAIN_FROM) / (BROAD_MOUNTAIN_TO - BROAD_MOUNTAIN_FROM));
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }

    private double shiftX(double x, double z, double lowland) {
        double shift = noiseX.sample(x, z) * MEANDER_AMPLITUDE;
        // With a weight of 0 the broad sample would add nothing, so it is not taken.
        return lowland > 0.0 ? shift + broadX.sample(x, z) * BROAD_AMPLITUDE * lowland : shift;
    }

    private double shiftZ(double x, double z, double lowland) {
        double shift = noiseZ.sample(x, z) * MEANDER_AMPLITUDE;
        return lowland > 0.0 ? shift + broadZ.sample(x, z) * BROAD_AMPLITUDE * lowland : shift;
    }

    /**
     * Second derivatives of the warp's shift at {@code (x, z)}: {@code out[0..2]} hold xx, xz, zz of
     * the x shift and {@code out[3..5]} the same for the z shift.
     */
    public void hessian(double x, double z, double[] out) {
        // The meander calls overwrite out[0..5] before the broad calls add onto them; reversing
        // the order would keep stale values in out.
        second(noiseX, MEANDER_AMPLITUDE, x, z, out, 0, false);
        second(noiseZ, MEANDER_AMPLITUDE, x, z, out, 3, false);
        double lowland = lowland(x, z);
        if (lowland > 0.0) {
            second(broadX, BROAD_AMPLITUDE * lowland, x, z, out, 0, true);
            second(broadZ, BROAD_AMPLITUDE * lowland, x, z, out, 3, true);
        }
    }

    /** Central-difference second derivatives of one noise field, written or added at {@code out[at..at+2]}. */
    private static void second(FastNoiseLite noise, double amplitude, double x, double z, double[] out, int at,
            boolean add) {
        double h = CURVE_STEP;
        double centre = noise.sample(x, z);
        double east = noise.sample(x + h, z);
        double west = noise.sample(x - h, z);
        double south = noise.sample(x, z + h);
        double north = noise.sample(x, z - h);
        double southEast = noise.sample(x + h, z + h);
        double northWest = noise.sample(x - h, z - h);
        // Second differences divide by h squared; with h = 8 that is amplitude / 64.
        double scale = amplitude / (h * h);
        double xx = (east - 2.0 * centre + west) * scale;
        // One diagonal pair is enough. By Taylor expansion, f(+,+) + f(-,-) - f(+,0) - f(-,0) -
        // f(0,+) - f(0,-) + 2f equals 2h² times the mixed derivative, hence the factor 0.5.
        double xz = (southEast + northWest - east - west - south - north + 2.0 * centre) * 0.5 * scale;
        double zz = (south - 2.0 * centre + north) * scale;
        out[at] = add ? out[at] + xx : xx;
        out[at + 1] = add ? out[at + 1] + xz : xz;
        out[at + 2] = add ? out[at + 2] + zz : zz;
    }

    /**
     * Maps the warped-space direction {@code (dx, dz)} at {@code (x, z)} back through the inverse of
     * the warp's Jacobian and writes it, normalised, to {@code out[0..1]}.
     */
    public void unwarpDirection(double x, double z, double dx, double dz, double[] out) {
        double[] east = new double[2];
        at(x + DIFFERENCE, z, east);
        double[] west = new double[2];
        at(x - DIFFERENCE, z, west);
        double[] south = new double[2];
        at(x, z + DIFFERENCE, south);
        double[] north = new double[2];
        at(x, z - DIFFERENCE, north);
        // These are Jacobian entries of the full warp, identity included, by central differences
        // one block either side.
        double dxdx = (east[0] - west[0]) / (2.0 * DIFFERENCE), dxdz = (south[0] - north[0]) / (2.0 * DIFFERENCE);
        double dzdx = (east[1] - west[1]) / (2.0 * DIFFERENCE), dzdz = (south[1] - north[1]) / (2.0 * DIFFERENCE);
        double det = dxdx * dzdz - dxdz * dzdx;
        // This applies the 2x2 inverse [dzdz, -dxdz; -dzdx, dxdx] / det. A zero det, or a zero
        // (dx, dz) giving mag 0, turns the output into NaN or infinity.
        double wx = (dzdz * dx - dxdz * dz) / det;
        double wz = (-dzdx * dx + dxdx * dz) / det;
        double mag = Math.sqrt(wx * wx + wz * wz);
        out[0] = wx / mag;
        out[1] = wz / mag;
    }

    /**
     * How strongly the warp turns a path heading along {@code (tx, tz)}: the warp's second derivative
     * along that direction, taken from {@link #hessian}'s output, crossed with the direction.
     */
    public static double bend(double[] h, double tx, double tz) {
        // The mixed term appears twice in t·H·t, hence the factor 2.
        double a0 = h[0] * tx * tx + 2 * h[1] * tx * tz + h[2] * tz * tz;
        double a1 = h[3] * tx * tx + 2 * h[4] * tx * tz + h[5] * tz * tz;
        // This is the negated 2D cross of the direction with (a0, a1). For example, heading (1, 0)
        // gives -h[3].
        return -(tx * a1 - tz * a0);
    }
}
