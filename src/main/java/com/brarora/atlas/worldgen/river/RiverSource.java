package com.brarora.atlas.worldgen.river;

/**
 * How a river begins, with the shape of the source pond it starts from.
 *
 * <ul>
 * <li>{@link #MELT} melt-line seep.</li>
 * <li>{@link #SPRING} rising spring.</li>
 * <li>{@link #LAKE} fed lake.</li>
 * <li>{@link #MARSH} wetland.</li>
 * </ul>
 */
public enum RiverSource {
    /** No source pond. */
    NONE(0, 0, 0, 0),
    /** Melt-line seep. */
    MELT(4.5, 2.0, 0.15, 0.50f),
    /** Rising spring. */
    SPRING(3.5, 1.5, 0.20, 0.45f),
    /** Fed lake. */
    LAKE(8.5, 2.5, 0.30, 0.10f),
    /** Marsh: the widest and shallowest pond, with the most ragged rim. */
    MARSH(10, 1, 0.45, 0.05f);

    /** Source-pond radius. */
    public final double radius;
    /** Source-pond depth. */
    public final double depth;
    /** Lobe strength of the pond rim. */
    public final double lobes;
    /** Bed energy of the stream leaving the source. */
    public final float bedEnergy;

    /**
     * NONE is all zeros: no radius, depth, lobes or bed energy.
     */
    RiverSource(double radius, double depth, double lobes, float bedEnergy) {
        this.radius = radius;
        this.depth = depth;
        this.lobes = lobes;
        this.bedEnergy = bedEnergy;
    }

    /** By-ordinal decode from a cached array; values() allocates per call, this does not. */
    public static RiverSource of(int ordinal) {
        // Stored ordinals follow declaration order, so reordering constants changes what they
        // decode to. An out-of-range ordinal throws.
        return VALUES[ordinal];
    }

    private static final RiverSource[] VALUES = values();
}
