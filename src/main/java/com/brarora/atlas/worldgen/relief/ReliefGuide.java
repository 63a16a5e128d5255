package com.brarora.atlas.worldgen.relief;

/**
 * The guide the relief begins from.
 */
public interface ReliefGuide {

    /** The world seed; the engine derives its own noises from it. */
    long worldSeed();

    /** The sea level. */
    int seaLevel();

    /** The full height of the world's relief. */
    double reliefHeight();

    /** Writes the guide's values at (x, z) into out. */
    void guide(double x, double z, double[] out);
}
