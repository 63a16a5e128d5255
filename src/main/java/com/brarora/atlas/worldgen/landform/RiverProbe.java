package com.brarora.atlas.worldgen.landform;

/**
 * Answers whether a river lies near a column.
 */
@FunctionalInterface
public interface RiverProbe {
    /**
     * Receives the column's terrain height together with its position.
     */
    boolean riverNear(double worldX, double worldZ, double terrainHeight);
}
