package com.brarora.atlas.worldgen.cave;

/**
 * Probes the dry ground surface at a column.
 */
@FunctionalInterface
public interface GroundProbe {

    /**
     * Height of the dry ground surface at column x, z.
     */
    float dryGround(int x, int z);
}
