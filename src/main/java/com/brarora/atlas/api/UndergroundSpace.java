package com.brarora.atlas.api;

/**
 * One underground space: a horizontal segment of an axis with a radius around it,
 * between a floor and a ceiling level.
 *
 * @param tag        the zone tag of the space
 * @param centerX    world X of the axis midpoint
 * @param centerZ    world Z of the axis midpoint
 * @param dirX       X component of the unit vector along the axis
 * @param dirZ       Z component of the unit vector along the axis
 * @param radius     horizontal distance from the axis that still lies inside (blocks)
 * @param halfLength half of the axis length, measured from the midpoint (blocks)
 * @param floorY     level of the floor
 * @param ceilingY   highest level of the open headroom above the floor
 * @param floorSpread extra vertical tolerance below the floor and above the ceiling, in blocks
 */
public record UndergroundSpace(AtlasZoneTag tag,
                               double centerX, double centerZ,
                               double dirX, double dirZ,
                               double radius, double halfLength,
                               int floorY, int ceilingY, float floorSpread) {

    /** Vertical headroom, inclusive of both endpoints. */
    public int headroom() {
        // Both ends count: floorY 10 and ceilingY 13 give 4. If ceilingY is below floorY, the
        // result is zero or negative.
        return ceilingY - floorY + 1;
    }

    /**
     * Distance from the space's axis segment to a horizontal point. The projection
     * onto the axis is clamped to the half-length.
     */
    public double axisDistance(double x, double z) {
        final double dx = x - centerX;
        final double dz = z - centerZ;
        // Clamping to the segment measures points past either end from the nearest endpoint,
        // giving a capsule shape. Example: center (0,0), dir (1,0), halfLength 10, point (13,4):
        // along 13 clamps to 10, the offset is (3,4) and the distance is 5. This assumes dir has
        // unit length. A negative halfLength makes Math.clamp throw.
        final double along = Math.clamp(dx * dirX + dz * dirZ, -halfLength, halfLength);
        final double ox = dx - along * dirX;
        final double oz = dz - along * dirZ;
        return Math.sqrt(ox * ox + oz * oz);
    }

    /** Horizontal containment — whether the column lies inside the space. */
    public boolean contains(double x, double z) {
        return axisDistance(x, z) <= radius;
    }

    /**
     * Full containment, including the floor spread and a one-block band above and below.
     */
    public boolean contains(double x, double y, double z) {
        if (!contains(x, z)) {
            return false;
        }
        // Example: floorY 10, ceilingY 13, floorSpread 2 accepts y from 7 through 16 inclusive.
        return y >= floorY - floorSpread - 1.0F && y <= ceilingY + floorSpread + 1.0F;
    }

    /** Longest horizontal reach from the midpoint — used for bounding-box culling. */
    public double reach() {
        // No contained column lies farther than this from the midpoint, so a box of plus or minus
        // reach around the center encloses the whole space.
        return halfLength + radius;
    }
}
