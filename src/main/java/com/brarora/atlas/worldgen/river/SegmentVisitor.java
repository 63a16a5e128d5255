package com.brarora.atlas.worldgen.river;

/** Receives emitted river segments. */
interface SegmentVisitor {
    /**
     * Values suffixed A and B go with (ax, az) and (bx, bz) respectively.
     */
    void segment(double ax, double az, double bx, double bz, float levelA, float levelB,
                 double discharge, double width, float bendA, float bendB, float springA, float springB);

    /** Receives a pond; ignored by default. */
    default void pond(double x, double z, float level, double radius, int kind, double discharge) {
    }
}
