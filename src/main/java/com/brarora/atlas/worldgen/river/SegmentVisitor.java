package com.brarora.atlas.worldgen.river;

/** Receives emitted river segments. */
interface SegmentVisitor {
    /**
     * Values suffixed A and B go with (ax, az) and (bx, bz) respectively.
     */
    void segment(double ax, double az, double bx, double bz, float surfaceA, float surfaceB,
                 double widthA, double widthB, float flowA, float flowB, float hardA, float hardB);

    /** Receives a pond; ignored by default. */
    default void pond(double x, double z, float level, double radius, int kind, double discharge) {
    }
}
