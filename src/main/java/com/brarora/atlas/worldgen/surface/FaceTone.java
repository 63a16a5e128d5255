package com.brarora.atlas.worldgen.surface;

/**
 * The rock ladder a column's stone face is painted from.
 */
public enum FaceTone {
    /**
     * COOL is the tone ColumnLayers.clear resets every column to.
     */
    COOL,
    SANDY,
    BADLANDS,
    SEABED,
    VOLCANIC,
    /** A mountain face, shifted by lithology. */
    MOUNTAIN
}
