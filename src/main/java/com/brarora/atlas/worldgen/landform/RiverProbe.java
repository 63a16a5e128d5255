package com.brarora.atlas.worldgen.landform;

/**
 * Answers whether a river lies near a column.
 */
@FunctionalInterface
public interface RiverProbe {
    /**
     * Receives the search radius together with the column's position.
     */
    boolean riverNear(double worldX, double worldZ, double radius);
}
