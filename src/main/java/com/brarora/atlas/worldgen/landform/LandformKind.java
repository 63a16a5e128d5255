package com.brarora.atlas.worldgen.landform;

/**
 * The discrete landform types a column can be claimed by. Looked up by ordinal through {@link #byOrdinal}.
 */
public enum LandformKind {
    /** No special landform - terrain decides on its own. */
    NONE,

    ENCLAVE,

    RIFT,

    MUSHROOM_ISLAND,

    VOLCANO,

    CALDERA,

    TARN;

    private static final LandformKind[] VALUES = values();

    public static LandformKind byOrdinal(int ordinal) {
        // Throws ArrayIndexOutOfBoundsException for an ordinal outside 0..6, so reordering the
        // constants changes what stored ordinals mean.
        return VALUES[ordinal];
    }
}
