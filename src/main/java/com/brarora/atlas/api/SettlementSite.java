package com.brarora.atlas.api;

/**
 * One settlement center: an archetype with an axis through its center along
 * {@code (dirX, dirZ)}, a hard radius around that axis and a blend band beyond it.
 */
public record SettlementSite(
        AtlasZoneTag tag,
        double centerX,
        double centerZ,
        double dirX,
        double dirZ,
        double radius,
        /** Half the length of the site's axis, along {@code (dirX, dirZ)}. */
        double halfLength,
        double blend,
        float targetHeight) {

    /**
     * Distance from a position to the site's axis segment.
     */
    public double axisDistance(double x, double z) {
        double dx = x - centerX;
        double dz = z - centerZ;
        // Clamping the projection makes distance past either end measure to that endpoint, so the
        // covered area is a capsule. The projection is a length only when (dirX, dirZ) has unit
        // length.
        double along = Math.clamp(dx * dirX + dz * dirZ, -halfLength, halfLength);

        double ox = dx - along * dirX;
        double oz = dz - along * dirZ;
        return Math.sqrt(ox * ox + oz * oz);
    }

    /** Whether a position lies within the site's hard radius. */
    public boolean contains(double x, double z) {
        return axisDistance(x, z) <= radius;
    }

    /** @return influence in [0, 1]: full inside the radius, smoothstep-faded across the blend */
    public double influence(double x, double z) {
        double beyond = axisDistance(x, z) - radius;
        if (beyond <= 0) {
            return 1;
        }
        // With blend 0, every point beyond the radius returns here, before the division.
        if (beyond >= blend) {
            return 0;
        }
        // Example: beyond at a quarter of blend gives t = 0.75 and influence 0.84375.
        double t = 1 - beyond / blend;
        return t * t * (3 - 2 * t);
    }

    /**
     * How far from the center an influence can still be nonzero.
     */
    public double reach() {
        return halfLength + radius + blend;
    }
}
