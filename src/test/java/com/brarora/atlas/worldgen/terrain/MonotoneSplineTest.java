/*
 * Checks MonotoneSpline on two knot sets: one rises with a sharp step, the other rises and falls.
 * The first test needs the spline to hit each knot's y at its x within 1e-12 and to hold the end
 * values exactly beyond the first and last knot. The second test samples every segment and needs
 * each sample to stay between its two knots. Each sample must also move only in the direction
 * those knots go.
 */
package com.brarora.atlas.worldgen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MonotoneSplineTest {

    // Rising data with a sharp step (where a plain cubic spline overshoots) and data that turns.
    private static final double[] STEP_X = {-1.0, -0.5, -0.4, 0.0, 0.1, 1.0};
    /**
     * The jump from -40 to 20 across the short gap of 0.1 (x -0.5 to -0.4) is the step the
     * overshoot check aims at.
     */
    private static final double[] STEP_Y = {-48, -40, 20, 21, 21, 56};
    private static final double[] TURN_X = {0.0, 0.12, 0.28, 0.40, 0.55, 1.0};
    private static final double[] TURN_Y = {0.80, 0.72, 0.24, 0.38, 0.62, 0.30};

    @Test
    void passesThroughTheKnotsAndIsFlatOutside() {
        for (double[][] data : new double[][][] {{STEP_X, STEP_Y}, {TURN_X, TURN_Y}}) {
            double[] xs = data[0], ys = data[1];
            MonotoneSpline spline = new MonotoneSpline(xs, ys);
            for (int k = 0; k < xs.length; k++) {
                assertEquals(ys[k], spline.at(xs[k]), 1e-12);
            }
            int last = xs.length - 1;
            // Outside the knots there is no tolerance: even at -1e9 and 1e9 the value must equal
            // the end knot's y exactly.
            assertEquals(ys[0], spline.at(xs[0] - 0.5));
            assertEquals(ys[0], spline.at(-1e9));
            assertEquals(ys[last], spline.at(xs[last] + 0.5));
            assertEquals(ys[last], spline.at(1e9));
        }
    }

    @Test
    void neverOvershootsBetweenKnots() {
        for (double[][] data : new double[][][] {{STEP_X, STEP_Y}, {TURN_X, TURN_Y}}) {
            double[] xs = data[0], ys = data[1];
            MonotoneSpline spline = new MonotoneSpline(xs, ys);
            for (int k = 0; k < xs.length - 1; k++) {
                double low = Math.min(ys[k], ys[k + 1]), high = Math.max(ys[k], ys[k + 1]);
                double previous = ys[k];
                for (int i = 1; i <= 200; i++) {
                    // i runs 1 to 200, so the right knot is the last sample and the left knot's y
                    // seeds previous; on STEP's segment from -0.5 to -0.4 the samples are 0.0005
                    // apart.
                    double y = spline.at(xs[k] + (xs[k + 1] - xs[k]) * i / 200.0);
                    assertTrue(y >= low - 1e-9 && y <= high + 1e-9, "segment " + k + " leaves its knots: " + y);
                    // Each segment runs one way only, the way its knots do.
                    assertTrue((y - previous) * (ys[k + 1] - ys[k]) >= -1e-12, "segment " + k + " turns back at " + y);
                    previous = y;
                }
            }
        }
    }
}
