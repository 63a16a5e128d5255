package com.brarora.atlas.worldgen.cave;

/**
 * A cave mouth corridor: its anchor, ground height, direction and shape.
 */
record CaveMouth(int x, int z, float ground, float dirX, float dirZ, float length, float radius, float phase) {

    /** Metres of lateral sway across the corridor's length. */
    static final float SWAY = 4F;
    static final float SWAY_WAVELENGTH = 56F;

    float sway(float along) {
        // Sway fades in over the first 12 metres, so the corridor leaves exactly from its anchor.
        // At 6 metres it is at half strength.
        float fade = Math.min(1F, along / 12F);
        return SWAY * fade * (float) (Math.sin(along * (Math.PI * 2.0 / SWAY_WAVELENGTH) + phase));
    }

    float centre(float along) {
        return ground + 1F - along * CaveEngine.MOUTH_SLOPE;
    }

    /** Whether the corridor's swept band could touch the chunk starting at {@code minX, minZ}. */
    boolean reaches(int minX, int minZ) {
        // The margin covers the radius, the full sway amplitude and two metres of slack.
        float margin = radius + SWAY + 2F;
        float endX = x + dirX * length;
        float endZ = z + dirZ * length;
        return Math.max(x, endX) + margin >= minX
            && Math.min(x, endX) - margin <= minX + 15
            && Math.max(z, endZ) + margin >= minZ
            && Math.min(z, endZ) - margin <= minZ + 15;
    }
}
