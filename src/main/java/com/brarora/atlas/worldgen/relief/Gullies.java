package com.brarora.atlas.worldgen.relief;

/**
 * Slope-driven gully incision. Each octave lays cosine ridges across the local downhill direction, blended over the
 * jittered points of the surrounding Worley cells, and cuts them deeper the steeper the slope. The ridge derivative of
 * each octave bends the direction the next, finer octave works along.
 */
final class Gullies {
    /** Cell spacings of the octaves, coarse to fine. */
    static final double[] SPACING = {56.0, 28.0, 14.0};

    /** Incision depth as a fraction of the spacing. */
    static final double DEPTH = 0.15;

    /** Slope at which incision starts to fade in. */
    static final double STEEP_FROM = 0.15;

    /** Slope at which incision reaches full depth. */
    static final double STEEP_TO = 0.9;

    /** Offset subtracted from the normalised ridge wave. */
    private static final double SHIFT = 0.2;

    /** Starting weight of the kernel's normaliser, so it never divides by zero. */
    private static final double FLOOR = 0.1;

    private final long seed;

    Gullies(long seed) {this.seed = seed;}

    /**
     * Writes the accumulated gully cut to {@code out[0]} and the first octave's ridge wave to {@code out[1]}, given
     * the height gradient {@code (gx, gz)} at the column and how strongly each octave bends the next.
     */
    void at(double x, double z, double gx, double gz, double bend, double[] out) {
        double fall = 0.0, crease = 0.0;
        for (int o = 0; o < SPACING.length; o++) {
            double slope = Math.sqrt(gx * gx + gz * gz);
            // A flat gradient has no downhill direction, and the tangent would divide by zero.
            // This stops all remaining octaves.
            if (slope < 1.0e-6) break;
            // Unit tangent across the slope
            double tx = -gz / slope, tz = gx / slope;
            double spacing = SPACING[o];
            // Depth is zero below slope 0.15 and full from 0.9. For example, full depth at spacing
            // 56 is 8.4 blocks.
            double depth = DEPTH * spacing * smoothstep(STEEP_FROM, STEEP_TO, slope);
            // Zero depth ends the loop, so finer octaves never cut where the coarser one did not.
            if (depth <= 0) break;
            double ux = x / spacing, uz = z / spacing;
            int cx = (int) Math.floor(ux), cz = (int) Math.floor(uz);
            double h = 0.0, across = 0.0, wsum = FLOOR;
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long hash = mix(seed + o * 0x632BE59BD9B4E019L + (cx + dx) * 0x9E3779B97F4A7C15L
                            + (cz + dz) * 0xC2B2AE3D27D4EB4FL);
                    // The top 16 hash bits place the point anywhere in its cell. Points beyond the
                    // 3x3 block are always a cell or more away, so the unit-radius test below
                    // misses none.
                    double px = ux - (cx + dx + ((hash >>> 11) & 0xFFFF) / 65535.0);
                    double pz = uz - (cz + dz + ((hash >>> 27) & 0xFFFF) / 65535.0);
                    double d2 = px * px + pz * pz;
                    if (d2 >= 1.0) continue;
                    double t = 1.0 - d2;
                    // (1 - d²)² falls to zero at the radius with no kink, so ridges blend without
                    // seams.
                    double w = t * t;
                    // One cosine period per spacing, measured across the slope, so ridges run
                    // downhill.
                    double phase = 2.0 * Math.PI * (px * tx + pz * tz);
                    h += w * Math.cos(phase);
                    // Derivative of the ridge wave across the slope
                    across -= w * Math.sin(phase) * (2.0 * Math.PI);
                    wsum += w;
                }
            }
            // FLOOR lets the wave fade to -SHIFT where no point is near. It also lowers the
            // average slightly everywhere else.
            double wave = h / wsum - SHIFT;
            if (o == 0) {
                crease = wave;
            }
            fall += depth * wave;
            // Tilts the gradient along the tangent by the ridge slope. A bend of 0 leaves every
            // octave on the same direction.
            double change = bend * depth * (across / wsum) / spacing;
            gx += change * tx;
            gz += change * tz;
        }
        out[0] = fall;
        out[1] = crease;
    }

    private static long mix(long z) {
        // A different finaliser from SiteGrid.mix, so both hash streams stay separate. A zero
        // input yields zero.
        z = (z ^ (z >>> 33)) * 0xFF51AFD7ED558CCDL;
        z = (z ^ (z >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return z ^ (z >>> 33);
    }

    static double smoothstep(double edge0, double edge1, double value) {
        // Requires edge1 != edge0, or the division yields a non-finite value.
        double t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
