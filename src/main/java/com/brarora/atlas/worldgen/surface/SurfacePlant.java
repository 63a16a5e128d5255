package com.brarora.atlas.worldgen.surface;

/**
 * The kinds of plant growth that may be placed on the surface. Lily pads and seagrass
 * are the aquatic kinds.
 */
public enum SurfacePlant {
    NONE,
    SHORT_GRASS,
    TALL_GRASS,
    FERN,
    LARGE_FERN,
    MOSS_CARPET,
    POPPY,
    OXEYE_DAISY,
    AZURE_BLUET,
    ALLIUM,
    SUGAR_CANE,
    LILY_PAD,
    SEAGRASS,
    TALL_SEAGRASS;

    /**
     * Only these three are aquatic. NONE and the land plants are not.
     */
    public boolean aquatic() {
        return this == LILY_PAD || this == SEAGRASS || this == TALL_SEAGRASS;
    }
}
