package com.brarora.atlas.worldgen.terrain;

/**
 * Piecewise cubic Hermite curve through knots (xs ascending) with Fritsch–Carlson tangents: between
 * two knots it stays within their values, so it never overshoots. Flat beyond the end knots.
 */
public final class MonotoneSpline {

    private final double[] xs;
    private final double[] ys;
    /** Tangent (dy/dx) at each knot. */
    private final double[] tangents;

    public MonotoneSpline(double[] xs, double[] ys) {
        this.xs = xs;
        this.ys = ys;
        int n = xs.length;
        double[] slopes = new double[n - 1];
        for (int k = 0; k < n - 1; k++) {
            slopes[k] = (ys[k + 1] - ys[k]) / (xs[k + 1] - xs[k]);
        }
        double[] m = new double[n];
        m[0] = slopes[0];
        m[n - 1] = slopes[n - 2];
        for (int k = 1; k < n - 1; k++) {
            // A knot where the data turns (or levels off) gets a flat tangent.
            m[k] = slopes[k - 1] * slopes[k] <= 0.0 ? 0.0 : (slopes[k - 1] + slopes[k]) * 0.5;
        }
        for (int k = 0; k < n - 1; k++) {
            if (slopes[k] == 0.0) {
                m[k] = 0.0;
                m[k + 1] = 0.0;
                continue;
            }
            double a = m[k] / slopes[k], b = m[k + 1] / slopes[k];
            double r = a * a + b * b;
            // Tangents up to three times the secant slope (inside the circle of radius 3) keep
            // the segment monotone.
            if (r > 9.0) {
                double tau = 3.0 / Math.sqrt(r);
                m[k] = tau * a * slopes[k];
                m[k + 1] = tau * b * slopes[k];
            }
        }
        this.tangents = m;
    }

    /** The curve at x; the end values outside the knots. */
    public double at(double x) {
        int last = xs.length - 1;
        if (x <= xs[0]) {
            return ys[0];
        }
        if (x >= xs[last]) {
            return ys[last];
        }
        // Binary search for the segment xs[lo] <= x < xs[lo + 1].
        int lo = 0, hi = last;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (xs[mid] <= x) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        double h = xs[lo + 1] - xs[lo];
        double t = (x - xs[lo]) / h;
        double t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * ys[lo]
                + (t3 - 2 * t2 + t) * h * tangents[lo]
                + (3 * t2 - 2 * t3) * ys[lo + 1]
                + (t3 - t2) * h * tangents[lo + 1];
    }
}
