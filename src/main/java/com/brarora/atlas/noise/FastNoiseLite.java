package com.brarora.atlas.noise;

/**
 * Seeded coherent noise (simplex, Perlin or value) with optional FBM or ridged octaves, as set by
 * {@link NoiseSettings}. Coordinates are multiplied by the frequency; results lie in -1..1.
 *
 * <p>All state is fixed at construction, so one instance may be sampled from many threads. Lattice
 * corners are hashed from the octave seed, so no tables are kept per instance and no call
 * allocates.
 */
public final class FastNoiseLite {

    // 2D simplex skew and unskew factors.
    private static final double F2 = (Math.sqrt(3.0) - 1.0) / 2.0;
    private static final double G2 = (3.0 - Math.sqrt(3.0)) / 6.0;
    private static final double F3 = 1.0 / 3.0;
    private static final double G3 = 1.0 / 6.0;

    // Simplex kernels are (0.5 - d^2)^4 (g . d) with unit gradients; a kernel radius of 0.5
    // keeps every corner's share at zero where it leaves the simplex, so the field is continuous.
    // The sum of (0.5 - d^2)^4 |d| over a simplex's corners peaks at 0.0100802 in 2D and at
    // 0.0092891 in 3D (found numerically); the scales stay just below the inverses.
    private static final double SIMPLEX2_SCALE = 99.2;
    private static final double SIMPLEX3_SCALE = 107.6;

    // Perlin noise with unit gradients peaks at sqrt(n) / 2, in the middle of a cell.
    private static final double PERLIN2_SCALE = Math.sqrt(2.0);
    private static final double PERLIN3_SCALE = 2.0 / Math.sqrt(3.0);

    // Odd multipliers for the lattice hash.
    private static final int PRIME_X = 0x6A09E667;
    private static final int PRIME_Y = 0xBB67AE85;
    private static final int PRIME_Z = 0x3C6EF373;
    private static final int MIX_A = 0x9E3779B9;
    private static final int MIX_B = 0x85EBCA6B;

    /** 32 unit gradients around the circle, as x, z pairs. */
    private static final double[] GRAD2 = new double[64];

    /** 32 unit gradients spread evenly over the sphere (golden-angle spiral), as x, y, z. */
    private static final double[] GRAD3 = new double[96];

    static {
        for (int k = 0; k < 32; k++) {
            double angle = (k + 0.25) * (Math.PI * 2.0 / 32.0);
            GRAD2[2 * k] = Math.cos(angle);
            GRAD2[2 * k + 1] = Math.sin(angle);

            double y = 1.0 - (k + 0.5) * (2.0 / 32.0);
            double r = Math.sqrt(1.0 - y * y);
            double phi = k * Math.PI * (3.0 - Math.sqrt(5.0));
            GRAD3[3 * k] = r * Math.cos(phi);
            GRAD3[3 * k + 1] = y;
            GRAD3[3 * k + 2] = r * Math.sin(phi);
        }
    }

    private final NoiseSettings.NoiseType type;
    private final boolean ridged;
    private final double weightedStrength;
    /** Per octave: hash seed, frequency and amplitude (already divided by the amplitude sum). */
    private final int[] seeds;
    private final double[] frequencies;
    private final double[] amplitudes;

    public FastNoiseLite(NoiseSettings settings) {
        this.type = settings.type();
        this.ridged = settings.fractal() == NoiseSettings.FractalType.RIDGED;
        this.weightedStrength = settings.weightedStrength();
        int count = settings.fractal() == NoiseSettings.FractalType.NONE ? 1 : settings.octaves();
        this.seeds = new int[count];
        this.frequencies = new double[count];
        this.amplitudes = new double[count];
        double frequency = settings.frequency(), amplitude = 1.0, total = 0.0;
        for (int o = 0; o < count; o++) {
            seeds[o] = mix(settings.seed() + o * 0x632BE5AB);
            frequencies[o] = frequency;
            amplitudes[o] = amplitude;
            total += amplitude;
            frequency *= settings.lacunarity();
            amplitude *= settings.gain();
        }
        // Dividing by the amplitude sum bounds the octave sum to -1..1 ("fractal bounding").
        for (int o = 0; o < count; o++) {
            amplitudes[o] /= total;
        }
    }

    /** The field at (x, z). */
    public float sample(double x, double z) {
        double sum = 0.0, weight = 1.0;
        for (int o = 0; o < seeds.length; o++) {
            double f = frequencies[o];
            double n = switch (type) {
                case SIMPLEX -> simplex2(seeds[o], x * f, z * f);
                case PERLIN -> perlin2(seeds[o], x * f, z * f);
                case VALUE -> value2(seeds[o], x * f, z * f);
            };
            sum += octave(n) * amplitudes[o] * weight;
            weight *= weighting(n);
        }
        return (float) sum;
    }

    /** The field at (x, y, z). */
    public float sample(double x, double y, double z) {
        double sum = 0.0, weight = 1.0;
        for (int o = 0; o < seeds.length; o++) {
            double f = frequencies[o];
            double n = switch (type) {
                case SIMPLEX -> simplex3(seeds[o], x * f, y * f, z * f);
                case PERLIN -> perlin3(seeds[o], x * f, y * f, z * f);
                case VALUE -> value3(seeds[o], x * f, y * f, z * f);
            };
            sum += octave(n) * amplitudes[o] * weight;
            weight *= weighting(n);
        }
        return (float) sum;
    }

    /**
     * Writes the 2D field of one chunk into {@code out[z * 16 + x]}, each value equal to
     * {@code sample(chunkX * 16 + x, chunkZ * 16 + z)}.
     */
    public void fillChunk2D(float[] out, int chunkX, int chunkZ) {
        double originX = chunkX * 16.0, originZ = chunkZ * 16.0;
        for (int i = 0; i < 256; i++) {
            out[i] = sample(originX + (i & 15), originZ + (i >> 4));
        }
    }

    /** An octave's share: the raw value, or a ridge that peaks at +1 where the value crosses 0. */
    private double octave(double n) {
        return ridged ? 1.0 - 2.0 * Math.abs(n) : n;
    }

    /**
     * Factor in 0..1 on the following octaves: with weighted strength, detail grows where this
     * octave is high (for ridged, near its ridges).
     */
    private double weighting(double n) {
        double high = ridged ? 1.0 - Math.abs(n) : (n + 1.0) * 0.5;
        return 1.0 - weightedStrength + weightedStrength * high;
    }

    // ---- 2D ----

    private static double simplex2(int seed, double x, double y) {
        double s = (x + y) * F2;
        int i = floor(x + s), j = floor(y + s);
        double t = ((double) i + j) * G2;
        double x0 = x - i + t, y0 = y - j + t;
        // The lower triangle steps x first, the upper one y first.
        int i1 = x0 > y0 ? 1 : 0, j1 = 1 - i1;
        return (corner2(seed, i, j, x0, y0)
                + corner2(seed, i + i1, j + j1, x0 - i1 + G2, y0 - j1 + G2)
                + corner2(seed, i + 1, j + 1, x0 - 1.0 + 2.0 * G2, y0 - 1.0 + 2.0 * G2)) * SIMPLEX2_SCALE;
    }

    private static double corner2(int seed, int i, int j, double dx, double dy) {
        double a = 0.5 - dx * dx - dy * dy;
        if (a <= 0.0) {
            return 0.0;
        }
        a *= a;
        return a * a * gradient2(seed, i, j, dx, dy);
    }

    private static double perlin2(int seed, double x, double y) {
        int i = floor(x), j = floor(y);
        double fx = x - i, fy = y - j;
        double u = fade(fx), v = fade(fy);
        double a = lerp(gradient2(seed, i, j, fx, fy), gradient2(seed, i + 1, j, fx - 1.0, fy), u);
        double b = lerp(gradient2(seed, i, j + 1, fx, fy - 1.0), gradient2(seed, i + 1, j + 1, fx - 1.0, fy - 1.0), u);
        return lerp(a, b, v) * PERLIN2_SCALE;
    }

    private static double value2(int seed, double x, double y) {
        int i = floor(x), j = floor(y);
        double u = fade(x - i), v = fade(y - j);
        double a = lerp(value(hash(seed, i, j)), value(hash(seed, i + 1, j)), u);
        double b = lerp(value(hash(seed, i, j + 1)), value(hash(seed, i + 1, j + 1)), u);
        return lerp(a, b, v);
    }

    private static double gradient2(int seed, int i, int j, double dx, double dy) {
        int g = (hash(seed, i, j) >>> 27) << 1;
        return GRAD2[g] * dx + GRAD2[g + 1] * dy;
    }

    private static int hash(int seed, int i, int j) {
        int h = (seed ^ i * PRIME_X ^ j * PRIME_Z) * MIX_A;
        h ^= h >>> 15;
        return h * MIX_B;
    }

    // ---- 3D ----

    private static double simplex3(int seed, double x, double y, double z) {
        double s = (x + y + z) * F3;
        int i = floor(x + s), j = floor(y + s), k = floor(z + s);
        double t = ((double) i + j + k) * G3;
        double x0 = x - i + t, y0 = y - j + t, z0 = z - k + t;
        // The simplex holding the point steps along the axes in falling order of x0, y0, z0.
        int i1, j1, k1, i2, j2, k2;
        if (x0 >= y0) {
            if (y0 >= z0) {
                i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 1; k2 = 0;
            } else if (x0 >= z0) {
                i1 = 1; j1 = 0; k1 = 0; i2 = 1; j2 = 0; k2 = 1;
            } else {
                i1 = 0; j1 = 0; k1 = 1; i2 = 1; j2 = 0; k2 = 1;
            }
        } else if (y0 < z0) {
            i1 = 0; j1 = 0; k1 = 1; i2 = 0; j2 = 1; k2 = 1;
        } else if (x0 < z0) {
            i1 = 0; j1 = 1; k1 = 0; i2 = 0; j2 = 1; k2 = 1;
        } else {
            i1 = 0; j1 = 1; k1 = 0; i2 = 1; j2 = 1; k2 = 0;
        }
        return (corner3(seed, i, j, k, x0, y0, z0)
                + corner3(seed, i + i1, j + j1, k + k1, x0 - i1 + G3, y0 - j1 + G3, z0 - k1 + G3)
                + corner3(seed, i + i2, j + j2, k + k2, x0 - i2 + 2.0 * G3, y0 - j2 + 2.0 * G3, z0 - k2 + 2.0 * G3)
                + corner3(seed, i + 1, j + 1, k + 1, x0 - 0.5, y0 - 0.5, z0 - 0.5)) * SIMPLEX3_SCALE;
    }

    private static double corner3(int seed, int i, int j, int k, double dx, double dy, double dz) {
        double a = 0.5 - dx * dx - dy * dy - dz * dz;
        if (a <= 0.0) {
            return 0.0;
        }
        a *= a;
        return a * a * gradient3(seed, i, j, k, dx, dy, dz);
    }

    private static double perlin3(int seed, double x, double y, double z) {
        int i = floor(x), j = floor(y), k = floor(z);
        double fx = x - i, fy = y - j, fz = z - k;
        double u = fade(fx), v = fade(fy), w = fade(fz);
        double a = lerp(gradient3(seed, i, j, k, fx, fy, fz), gradient3(seed, i + 1, j, k, fx - 1, fy, fz), u);
        double b = lerp(gradient3(seed, i, j + 1, k, fx, fy - 1, fz), gradient3(seed, i + 1, j + 1, k, fx - 1, fy - 1, fz), u);
        double c = lerp(gradient3(seed, i, j, k + 1, fx, fy, fz - 1), gradient3(seed, i + 1, j, k + 1, fx - 1, fy, fz - 1), u);
        double d = lerp(gradient3(seed, i, j + 1, k + 1, fx, fy - 1, fz - 1),
                gradient3(seed, i + 1, j + 1, k + 1, fx - 1, fy - 1, fz - 1), u);
        return lerp(lerp(a, b, v), lerp(c, d, v), w) * PERLIN3_SCALE;
    }

    private static double value3(int seed, double x, double y, double z) {
        int i = floor(x), j = floor(y), k = floor(z);
        double u = fade(x - i), v = fade(y - j), w = fade(z - k);
        double a = lerp(value(hash(seed, i, j, k)), value(hash(seed, i + 1, j, k)), u);
        double b = lerp(value(hash(seed, i, j + 1, k)), value(hash(seed, i + 1, j + 1, k)), u);
        double c = lerp(value(hash(seed, i, j, k + 1)), value(hash(seed, i + 1, j, k + 1)), u);
        double d = lerp(value(hash(seed, i, j + 1, k + 1)), value(hash(seed, i + 1, j + 1, k + 1)), u);
        return lerp(lerp(a, b, v), lerp(c, d, v), w);
    }

    private static double gradient3(int seed, int i, int j, int k, double dx, double dy, double dz) {
        int g = (hash(seed, i, j, k) >>> 27) * 3;
        return GRAD3[g] * dx + GRAD3[g + 1] * dy + GRAD3[g + 2] * dz;
    }

    private static int hash(int seed, int i, int j, int k) {
        int h = (seed ^ i * PRIME_X ^ j * PRIME_Y ^ k * PRIME_Z) * MIX_A;
        h ^= h >>> 15;
        return h * MIX_B;
    }

    // ---- shared ----

    /** A lattice value in -1..1 from a hash. */
    private static double value(int hash) {
        return hash * (1.0 / 2147483648.0);
    }

    /** Spreads a seed's bits so nearby seeds give unrelated fields. */
    private static int mix(int seed) {
        int h = seed * MIX_B;
        h ^= h >>> 16;
        h *= MIX_A;
        return h ^ h >>> 13;
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** Quintic fade with zero first and second derivatives at 0 and 1. */
    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
