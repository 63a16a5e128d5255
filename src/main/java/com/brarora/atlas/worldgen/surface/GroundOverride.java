package com.brarora.atlas.worldgen.surface;

/**
 * What a column is actually standing on, where that overrides the usual ground.
 */
public enum GroundOverride {
    /**
     * VOLCANIC is not hot; only OBSIDIAN and MAGMA are.
     */
    NONE, BARE, VOLCANIC, OBSIDIAN, MAGMA,
    GRAVEL, SAND, COULOIR, SPINE, SCREE;

    /** Whether this ground is hot: obsidian or magma. */
    public boolean hot() {
        return this == OBSIDIAN || this == MAGMA;
    }
}
