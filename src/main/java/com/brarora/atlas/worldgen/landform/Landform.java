package com.brarora.atlas.worldgen.landform;

import com.brarora.atlas.worldgen.surface.GroundOverride;

import java.util.Arrays;

/**
 * A large-scale shaped formation that owns part of the surface within its
 * reach.
 */
public sealed interface Landform permits Landform.MushroomIsland, Landform.Enclave, Landform.Rift, Landform.Volcano, Landform.Caldera, Landform.Tarn {

    LandformKind kind();

    /** The landform's reach on the surface, including blend skirts. */
    double minX();

    double minZ();

    double maxX();

    double maxZ();

    /**
     * Shape one column: adjust {@code shape.height} against the natural value
     * and {@link LandformShape#claim claim} whatever the landform owns there.
     */
    void shape(double x, double z, LandformShape shape, LandformNoise noise);

    /** Whether the landform's reach can touch the given window. */
    default boolean touches(double x0, double z0, double x1, double z1) {
        // Inclusive on both sides, so a reach that only touches the window's edge still counts.
        return maxX() >= x0 && minX() <= x1 && maxZ() >= z0 && minZ() <= z1;
    }

    /**
     * Clamped Hermite smoothstep; swapping the edges gives a falling ramp.
     */
    private static double smoothstep(double edge0, double edge1, double value) {
        // Equal edges divide by zero, so callers always pass distinct edges. Halfway between the
        // edges gives 0.5, and a quarter of the way gives 0.15625.
        double t = Math.clamp((value - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * A lobed island mound crowned above the sea, ringed by a shallow shelf
     * that blends back into the natural sea floor.
     */
    public record MushroomIsland(
            double centerX, double centerZ, double radius, double rise, double seaLevel) implements Landform {

        /** How far the shoreline wanders with the shared lobe noise, as a fraction of the radius. */
        static final double LOBES = 0.30;

        /** Columns of shallows beyond the shoreline before the flat blend tapers out. */
        static final double SHELF = 70;

        /** How far below sea level the shallow shelf sits around the dry land, in columns. */
        static final double SHALLOW = 3;

        private double reach() {
            // Counts the lobe term at its full +LOBES, so the shore stays covered only while
            // noise.lobe is at most 1. Radius 100 gives 130 + 70 = 200.
            return radius * (1 + LOBES) + SHELF;
        }

        @Override
        public LandformKind kind() {
            return LandformKind.MUSHROOM_ISLAND;
        }

        @Override
        public double minX() {
            return centerX - reach();
        }

        @Override
        public double minZ() {
            return centerZ - reach();
        }

        @Override
        public double maxX() {
            return centerX + reach();
        }

        @Override
        public double maxZ() {
            return centerZ + reach();
        }

        @Override
        public void shape(double x, double z, LandformShape shape, LandformNoise noise) {
            double dx = x - centerX;
            double dz = z - centerZ;
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r >= reach()) {
                return;
            }
            // Lobed shoreline.
            double shore = radius * (1 + LOBES * noise.lobe(x, z));
            double height;
            double hold;
            if (r < shore) {
                double s = r / shore;
                // (1 − s²)² is 1 at the centre and meets the shore at 0 with zero slope. At s =
                // 0.5 it is 0.5625.
                double crown = (1 - s * s) * (1 - s * s);
                // Uneven crown: broad swells plus a fine texture, both fading
                // toward the shore.
                double hills = 0.5 + 0.5 * noise.lobe(x * 2.3, z * 2.3);
                // At the shore the crown term is 0, so the land edge sits exactly 1 above sea
                // level.
                height = seaLevel + 1 + rise * crown * (0.55 + 0.45 * hills)
                        + 0.6 * noise.fine(x, z) * crown;
                hold = 1;
            } else {
                double t = (r - shore) / SHELF;
                // Over the first 15% of the shelf the bed drops from sea level to SHALLOW below
                // it.
                double shallows = seaLevel - SHALLOW * smoothstep(0, 0.15, t);
                // It then blends toward the natural floor, but never toward anything above the
                // shallows. Past the shelf, t > 1 leaves only min(natural, shallows), which the
                // check below never applies.
                height = shallows + (Math.min(shape.height, shallows) - shallows) * smoothstep(0.15, 1, t);
                // Softly out: columns past the shelf belong to the natural sea
                // entirely.
                hold = 1 - smoothstep(0, 1, t);
            }
            // The island only ever raises ground; it never lowers it.
            if (height > shape.height) {
                shape.height = height;
            }
            shape.claim(LandformKind.MUSHROOM_ISLAND, hold);
        }
    }

    /**
     * A walled basin: a lobed flat floor with spring pools, a steep wall up to
     * a crest ring that blends out over the surrounding ground, and one
     * winding slot cut out through the wall.
     */
    public record Enclave(double centerX, double centerZ, double radius, double floor, double rimTop,
            double slotX, double slotZ, double slotEnd, double slotWidth, long seed) implements Landform {

        /** Width of the wall rising from the floor to the crest, in columns. */
        static final double WALL = 5;

        /** Width of the crest ring, in columns. */
        static final double CREST = 14;

        /** Width of the outer blend beyond the crest, in columns. */
        static final double OUTER = 45;

        /** The cleared ground's radius wander, as a fraction of the radius. */
        static final double LOBES = 0.18;

        /** How far the slot runs beyond the outer blend. */
        static final double SLOT_BEYOND = 12;

        /** How far each slot wanders to either side of its axis, at worst. */
        static final double SLOT_SWAY = 1.2;

        /** Along-slot distance between successive wander peaks, in columns. */
        static final double SLOT_SWAY_WAVELENGTH = 26;

        /** Distance over which a slot's sides rise to the open ground. */
        static final double SLOT_EDGE = 1.2;

        /** Hold on the enclave floor. */
        public static final float FLOOR_HOLD = 1F;

        static final double WALL_HOLD = 0.95D;

        /** Pools sit this far below the floor, in columns. */
        static final double SPRING_BELOW = 1.6;

        /** How far a pool's bed dips at its middle. */
        static final double SPRING_DEPTH = 1.6;

        /** Outer edge of the wall ring's blend, measured from the widest rim. */
        double ringEnd() {
            // Uses the widest rim, the lobe at +LOBES, so the ring's blend is fully covered.
            return radius * (1 + LOBES) + WALL + CREST + OUTER;
        }

        private double reach() {
            // The slot runs out to ringEnd + SLOT_BEYOND along its axis. Its half-width, sway and
            // edge are added linearly, which bounds its sideways extent, with 2 columns spare.
            return ringEnd() + SLOT_BEYOND + slotWidth + SLOT_SWAY + SLOT_EDGE + 2;
        }

        int springs() {
            // One to three springs: unit 0.5 gives 1 + 1 = 2. The 2.999 keeps a unit of exactly 1
            // at 3 rather than 4.
            return 1 + (int) (SiteGrid.unit(seed, 0) * 2.999);
        }

        /**
         * Writes x, z and pool radius into out[0..2], so out needs at least three slots. The pool
         * radius ranges from 2.5 to 4.5, at 0.2 to 0.6 of the radius from the centre.
         */
        void spring(int i, double[] out) {
            double angle = SiteGrid.unit(seed, 1 + 3 * i) * 2 * Math.PI;
            double distance = radius * (0.2 + 0.4 * SiteGrid.unit(seed, 2 + 3 * i));
            out[0] = centerX + Math.cos(angle) * distance;
            out[1] = centerZ + Math.sin(angle) * distance;
            out[2] = 2.5 + 2.0 * SiteGrid.unit(seed, 3 + 3 * i);
        }

        double springLevel() {
            return floor - SPRING_BELOW;
        }

        /**
         * Whether a column lies on the enclave floor, inside the lobed rim.
         */
        public boolean onFloor(double x, double z, LandformNoise noise) {
            double dx = x - centerX;
            double dz = z - centerZ;
            double r2 = dx * dx + dz * dz;
            double widest = radius * (1 + LOBES);
            // The squared test against the widest rim skips the noise sample for far columns. The
            // second test is the same rim test that shape() uses for its floor branch, so both
            // agree.
            return r2 < widest * widest && Math.sqrt(r2) < radius * (1 + LOBES * noise.lobe(x, z));
        }

        @Override
        public LandformKind kind() {
            return LandformKind.ENCLAVE;
        }

        @Override
        public double minX() {
            return centerX - reach();
        }

        @Override
        public double minZ() {
            return centerZ - reach();
        }

        @Override
        public double maxX() {
            return centerX + reach();
        }

        @Override
        public double maxZ() {
            return centerZ + reach();
        }

        @Override
        public void shape(double x, double z, LandformShape shape, LandformNoise noise) {
            double dx = x - centerX;
            double dz = z - centerZ;
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r >= reach()) {
                return;
            }
            // Taken before any change, so the wall, crest and blend compare against the natural
            // column.
            double natural = shape.height;
            // The floor's edge wanders with the shared lobe noise.
            double rim = radius * (1 + LOBES * noise.lobe(x, z));
            double ground = natural;
            double hold = 0;

            // Rough crest beyond the wall; a gently textured floor with spring
            // pools pressed into it.
            double crest = rimTop + 3.0 * noise.fine(x, z);
            // NaN marks "no pool"; the later water == water test is false only for NaN.
            double water = Double.NaN;
            if (r < rim) {
                ground = floor + 1.2 * noise.fine(x, z);
                hold = FLOOR_HOLD;
                int count = springs();
                for (int i = 0; i < count; i++) {
                    // These seed indices and formulas must stay in step with spring(); otherwise
                    // the pools carved here drift away from the positions spring() reports.
                    double angle = SiteGrid.unit(seed, 1 + 3 * i) * 2 * Math.PI;
                    double distance = radius * (0.2 + 0.4 * SiteGrid.unit(seed, 2 + 3 * i));
                    double px = dx - Math.cos(angle) * distance;
                    double pz = dz - Math.sin(angle) * distance;
                    double pool = 2.5 + 2.0 * SiteGrid.unit(seed, 3 + 3 * i);
                    // 0 at the pool's centre and 1 at its edge. With a floor of 64, the bed runs
                    // from 62.1 at the edge to 60.5 at the centre, always at least 0.3 under the
                    // 62.4 water.
                    double q = (px * px + pz * pz) / (pool * pool);
                    if (q < 1) {
                        ground = Math.min(ground,
                                springLevel() - 0.3 - SPRING_DEPTH * (1 - q));
                        water = springLevel();
                    }
                }
            } else if (r < rim + WALL) {
                double t = (r - rim) / WALL;
                // The cubic keeps the wall flat where it meets the floor and steep at the crest.
                // Halfway across it has risen 1/8 of the height.
                ground = floor + (Math.max(crest, natural) - floor) * t * t * t;
                hold = WALL_HOLD;
            } else if (r < rim + WALL + CREST) {
                ground = Math.max(crest, natural);
                hold = 0.9;
            } else if (r < rim + WALL + CREST + OUTER) {
                // Edges are swapped so t is 1 at the crest's edge and 0 at the blend's outer edge.
                double t = smoothstep(rim + WALL + CREST + OUTER, rim + WALL + CREST, r);
                // Never lowers natural ground.
                ground = Math.max(natural, natural + (crest - natural) * t);
                hold = 0.6 * t;
            }

            // The slot cuts outward through the wall and its blend; its axis
            // sways along a sine, and its floor climbs toward slotEnd.
            double along = dx * slotX + dz * slotZ;
            double sway = SLOT_SWAY * Math.sin(along * (2 * Math.PI / SLOT_SWAY_WAVELENGTH));
            double across = Math.abs(dx * slotZ - dz * slotX - sway);
            // Starting inside the rim joins the slot to the floor.
            double start = radius * 0.7;
            double end = ringEnd() + SLOT_BEYOND;
            if (along > start && along < end && across < slotWidth + SLOT_EDGE) {
                double s = (along - start) / (end - start);
                // The slot floor stays at floor level for the first 30% and then climbs to
                // slotEnd.
                double slotFloor = floor + (slotEnd - floor) * smoothstep(0.3, 1.0, s);
                double cut = smoothstep(slotWidth + SLOT_EDGE, slotWidth, across);
                double slot = ground + (slotFloor - ground) * cut;
                // The slot only deepens ground. Its hold then claims slot columns even past the
                // ring, where hold was 0.
                if (slot < ground) {
                    ground = slot;
                    hold = Math.max(hold, 0.7 * cut);
                }
            }
            // A hold of 0 leaves the column's height untouched.
            if (hold > 0) {
                shape.height = ground;
                shape.claim(LandformKind.ENCLAVE, hold);
                if (water == water) {
                    shape.water = water;
                }
            }
        }
    }

    /**
     * A trench carved between two endpoints through high ground: low ground
     * stays untouched, while high ground gets steep terraced walls, a floor
     * above sea level, water pools and scattered boulders.
     */
    public record Rift(double ax, double az, double bx, double bz,
            double halfWidth, double depth, double seaLevel, long seed, double[] pools) implements Landform {

        /** Fraction of each end over which the trench opens. */
        static final double TAPER = 0.15;

        /** How far the walls wander from their line, at worst. */
        static final double WANDER = 4;

        /** Ground below this height above sea level stays untouched. */
        static final double HIGH_FROM = 18;

        /** Above this the trench is complete. */
        static final double HIGH_TO = 40;

        /** The trench floor's lowest height above sea level. */
        static final double FLOOR_ABOVE_SEA = 4;

        /** Share of the half-width over which the walls rise. */
        static final double WALL_SHARE = 0.55;

        /** Face height per ledge of the staircase. */
        static final double LEDGE = 5;

        /** Fraction of each step that stays a flat bench. */
        static final double BENCH = 0.5;

        /** Along-trench spacing of the candidate boulder lattice, in columns. */
        static final double BOULDER_STEP = 10;

        /** Boulder-lattice sites rolling at or above this are left empty. */
        static final double BOULDER_CHANCE = 0.55;

        /** Boulder footprint range, in columns of horizontal radius. */
        static final double BOULDER_RADIUS_MIN = 1.2;

        static final double BOULDER_RADIUS_SWING = 1.4;

        /** Fields per pool: along, lateral, along semi-axis, lateral semi-axis, surface. */
        static final int POOL_FIELDS = 5;

        /** How far a pool drops the floor at its deepest. */
        static final double POOL_DEPTH = 1.2;

        private double pad() {
            // WANDER matches the 4 × noise.fine fraying of the walls in shape(). The box therefore
            // covers columns whose fray pulls them inward from up to halfWidth + 4 off the line,
            // while fine stays within ±1.
            return halfWidth + WANDER;
        }

        /** The centerline's length, the parameter pools are stored in. */
        double length() {
            return Math.hypot(bx - ax, bz - az);
        }

        /** Half-width at parametric position t: narrow pinched ends. */
        double half(double t) {
            double v = smoothstep(0, TAPER, t) * smoothstep(1, 1 - TAPER, t);
            return halfWidth * (0.35 + 0.65 * v);
        }

        /** Trench depth at t: nothing at the pinched ends. */
        double cut(double t) {
            return depth * smoothstep(0, TAPER, t) * smoothstep(1, 1 - TAPER, t);
        }

        @Override
        public LandformKind kind() {
            return LandformKind.RIFT;
        }

        @Override
        public double minX() {
            return Math.min(ax, bx) - pad();
        }

        @Override
        public double minZ() {
            return Math.min(az, bz) - pad();
        }

        @Override
        public double maxX() {
            return Math.max(ax, bx) + pad();
        }

        @Override
        public double maxZ() {
            return Math.max(az, bz) + pad();
        }

        @Override
        public void shape(double x, double z, LandformShape shape, LandformNoise noise) {
            double sx = bx - ax;
            double sz = bz - az;
            double lengthSq = sx * sx + sz * sz;
            // t is the projection onto the segment: 0 at (ax, az) and 1 at (bx, bz). Columns
            // beyond either end are never touched.
            double t = ((x - ax) * sx + (z - az) * sz) / lengthSq;
            if (t <= 0 || t >= 1) {
                return;
            }
            double length = Math.sqrt(lengthSq);
            // Signed, so pools can sit off-centre on either side.
            double lateral = ((x - ax) * sz - (z - az) * sx) / length;
            // Fine noise frays the walls.
            double distance = Math.abs(lateral) + WANDER * noise.fine(x, z);
            double half = half(t);
            if (distance >= half) {
                return;
            }
            double ground = shape.height;
            // 0 below sea + 18 and 1 above sea + 40, so low ground is left alone.
            double high = smoothstep(seaLevel + HIGH_FROM, seaLevel + HIGH_TO, ground);
            if (high <= 0) {
                return;
            }
            // Reaches 1 once distance is within 45% of the half-width, which makes the inner 45%
            // the flat floor that boulder() scatters over.
            double wall = smoothstep(0, WALL_SHARE, 1 - distance / half);
            // The floor never goes below sea level + FLOOR_ABOVE_SEA.
            double bottom = Math.max(ground - cut(t), seaLevel + FLOOR_ABOVE_SEA);
            if (bottom >= ground) {
                return;
            }
            double hold = wall * high;
            // A hold of 1 gives rise 0, the floor; a hold of 0 keeps the ground.
            double rise = (ground - bottom) * (1 - hold);
            // Terrace the walls into ledges, but not on the floor or at the
            // untouched rim.
            double ledges = smoothstep(0, 0.2, hold) * smoothstep(1, 0.8, hold);
            rise = rise + (terrace(rise) - rise) * ledges;
            double height = bottom + rise;
            double water = Double.NaN;
            if (hold > 0.9) {
                // Pools are elliptical, in along/lateral coordinates.
                double along = t * length;
                for (int p = 0; p < pools.length; p += POOL_FIELDS) {
                    // The cheap along-axis test comes first. The semi-axes at p + 2 and p + 3 are
                    // divisors, and pools.length is read in steps of POOL_FIELDS.
                    double da = (along - pools[p]) / pools[p + 2];
                    if (da * da >= 1) {
                        continue;
                    }
                    double dl = (lateral - pools[p + 1]) / pools[p + 3];
                    double q = da * da + dl * dl;
                    if (q < 1) {
                        // The bed sits 0.3 under the surface at the edge and 1.5 under it at the
                        // centre.
                        height = Math.min(height, pools[p + 4] - 0.3 - POOL_DEPTH * (1 - q));
                        water = pools[p + 4];
                    }
                }
                // Boulders on the dry floor.
                if (water != water) {
                    double boulder = boulder(along, lateral, half * (1 - WALL_SHARE));
                    // Boulders stand on the floor (bottom), not on the terraced height.
                    if (boulder > 0 && bottom + boulder > height) {
                        height = bottom + boulder;
                        shape.ground = GroundOverride.BARE;
                    }
                }
            }
            shape.height = height;
            shape.claim(LandformKind.RIFT, hold);
            if (water == water) {
                shape.water = water;
            }
        }

        /** Snaps a rise to ledges of {@link #LEDGE} columns, each easing up into the next face. */
        private static double terrace(double rise) {
            // The lower half of each step is a flat bench, and the upper half eases into the next
            // face. A rise of 7 gives 5, and 8.75 gives 7.5.
            double steps = rise / LEDGE;
            double ledge = Math.floor(steps);
            double hinge = smoothstep(BENCH, 1, steps - ledge);
            return (ledge + hinge) * LEDGE;
        }

        /**
         * Height of the tallest boulder over a floor position. Boulders sit
         * on a lattice along the trench, one roll per lattice site, so only
         * the neighbouring sites need checking.
         */
        private double boulder(double along, double lateral, double floorHalf) {
            double highest = 0;
            // The column's own lattice cell minus one. The loop then covers that cell and both of
            // its neighbours, since a boulder of radius at most 2.6 can't reach past an adjacent
            // 10-column cell.
            int first = (int) Math.floor(along / BOULDER_STEP) - 1;
            for (int k = first; k <= first + 2; k++) {
                long hash = SiteGrid.mix(seed + k * 0x9E3779B97F4A7C15L);
                if (SiteGrid.unit(hash, 0) >= BOULDER_CHANCE) {
                    continue;
                }
                double ca = (k + SiteGrid.unit(hash, 1)) * BOULDER_STEP;
                // Centres stay across the flat floor, within ±floorHalf.
                double cl = (SiteGrid.unit(hash, 2) * 2 - 1) * floorHalf;
                double radius = BOULDER_RADIUS_MIN + BOULDER_RADIUS_SWING * SiteGrid.unit(hash, 3);
                double da = along - ca;
                double dl = lateral - cl;
                double d2 = da * da + dl * dl;
                if (d2 < radius * radius) {
                    // A sphere cap squashed to 85%: radius 2 peaks at 1.7.
                    highest = Math.max(highest, Math.sqrt(radius * radius - d2) * 0.85);
                }
            }
            return highest;
        }

        // Compares the pool array by content rather than by identity.
        @Override
        public boolean equals(Object other) {
            // The generated record equality would compare the pool arrays by identity.
            return other instanceof Rift o
                    && ax == o.ax && az == o.az && bx == o.bx && bz == o.bz
                    && halfWidth == o.halfWidth && depth == o.depth && seaLevel == o.seaLevel
                    && seed == o.seed && Arrays.equals(pools, o.pools);
        }

        @Override
        public int hashCode() {
            // Equal Rifts share the seed and pool contents, so this agrees with equals.
            return 31 * Long.hashCode(seed) + Arrays.hashCode(pools);
        }

        @Override
        public String toString() {
            return "Rift[" + ax + ", " + az + " -> " + bx + ", " + bz
                    + ", half width " + halfWidth + ", depth " + depth
                    + ", " + pools.length / POOL_FIELDS + " pools]";
        }
    }

    /**
     * A volcanic cone, leaned and stretched into an oval, with a lobed crater
     * that may hold lava and a breach lowering one sector of its rim; the
     * flanks carry bulges and erosion gullies.
     */
    public record Volcano(double centerX, double centerZ, double radius,
                          double base, double rise, double leanX, double leanZ, double stretch,
                          double axisX, double axisZ, double craterRadius, double craterDepth,
                          double lavaLevel, double breachX, double breachZ, long seed) implements Landform {

        /** How far the cone's foot wanders with the shared lobe noise, as a fraction of the radius. */
        static final double LOBES = 0.20;

        /** Profile exponent of the flank. */
        static final double STEEPNESS = 1.8;

        /** Rim-radius wander for the crater bowl itself. */
        static final double CRATER_LOBES = 0.22;

        /** How far the breached rim is cut down, as a fraction of the crater depth. */
        static final double BREACH = 0.35;

        /** Rim noise amplitude, in columns. */
        static final double RIM_RIPPLE = 1.2;

        static final double LAVA_FREEBOARD = 4;

        static final double LAVA_FILL = 0.3;

        /** How far the crater bowl dips below its profile at the middle. */
        static final double LAVA_BOWL = 3;

        /** Gully depth, as a fraction of the rise. */
        static final double GULLY_DEPTH = 0.075;

        /** Erosion band around zero that reads as a gully. */
        static final double GULLY_WIDTH = 0.16;

        /** Flank bulge amplitude, as a fraction of the rise. */
        static final double BULGE = 0.04;

        /** Ground up to this far above the lava is crusted with magma or obsidian. */
        static final double CRUST_ABOVE = 1.8;

        /** Erosion above this turns lava into an obsidian floe. */
        static final double FLOE = 0.5;

        private double reach() {
            // Covers the widest lobed foot shifted by the full lean, with a 4-column margin.
            return radius * (1 + LOBES) + Math.hypot(leanX, leanZ) + 4;
        }

        /** Height of the unbreached rim. */
        public double summit() {
            return base + rise;
        }

        /** Lowest rim height: at the breach and the bottom of its ripple. */
        public double lowestRim() {
            // A summit of 120 with craterDepth 20 gives 120 − 7 − 1.2 = 111.8. This counts the
            // ripple at its full −RIM_RIPPLE.
            return summit() - BREACH * craterDepth - RIM_RIPPLE;
        }

        @Override
        public LandformKind kind() {
            return LandformKind.VOLCANO;
        }

        @Override
        public double minX() {
            return centerX - reach();
        }

        @Override
        public double minZ() {
            return centerZ - reach();
        }

        @Override
        public double maxX() {
            return centerX + reach();
        }

        @Override
        public double maxZ() {
            return centerZ + reach();
        }

        @Override
        public void shape(double x, double z, LandformShape shape, LandformNoise noise) {
            double dx0 = x - centerX;
            double dz0 = z - centerZ;
            double reach = reach();
            // Compares squared distances to skip the square root for far columns.
            if (dx0 * dx0 + dz0 * dz0 >= reach * reach) {
                return;
            }
            double foot = radius * (1 + LOBES * noise.lobe(x * 0.5, z * 0.5));
            // The lean grows toward the summit and vanishes at the foot.
            double lean = 1 - smoothstep(0, 1, oval(dx0, dz0) / foot);
            double dx = dx0 - leanX * lean;
            double dz = dz0 - leanZ * lean;
            double d = oval(dx, dz);
            if (d >= foot) {
                return;
            }
            double ds = Math.sqrt(dx * dx + dz * dz);
            // At the exact centre any direction will do; (1, 0) avoids dividing by zero.
            double ux = ds > 1e-6 ? dx / ds : 1;
            double uz = ds > 1e-6 ? dz / ds : 0;
            double natural = shape.height;
            double ripple = RIM_RIPPLE * noise.fine(x, z);
            double sector = smoothstep(0.45, 1, ux * breachX + uz * breachZ);
            // The breach lowers the rim within the sector facing it.
            double drop = BREACH * craterDepth * sector;
            double rimRadius = craterRadius * (1 + CRATER_LOBES * noise.lobe(x * 2.5, z * 2.5));
            double lava = Double.NaN;
            GroundOverride cover = GroundOverride.NONE;
            double ground;
            double hold;
            // The crater test uses the leaned circular distance ds, while the flank uses the oval
            // d.
            if (ds < rimRadius) {
                // Crater bowl: climbs steeply toward the rim, with an extra
                // dip in the middle.
                double q = ds / rimRadius;
                double rim = summit() - drop + ripple;
                double floor = summit() - craterDepth;
                double oneMinus = 1 - q * q;
                // At q = 0 the ground is floor − LAVA_BOWL, and at q = 1 it is the rim. With a
                // craterDepth of 20 the centre sits 23 below the summit.
                ground = floor + (rim - floor) * q * q * q - LAVA_BOWL * oneMinus * oneMinus;
                hold = 1;
                if (ground < lavaLevel) {
                    // Below the lava: floes of obsidian where the erosion
                    // noise is high and the bowl shallow enough, lava elsewhere.
                    double floe = noise.erosion(x * 2, lavaLevel, z * 2);
                    // Obsidian floes only where the bed lies within 6 + LAVA_BOWL = 9 of the lava
                    // level; deeper bowl stays open lava.
                    if (floe > FLOE && ground > lavaLevel - 6 - LAVA_BOWL) {
                        ground = lavaLevel;
                        cover = GroundOverride.OBSIDIAN;
                    } else {
                        lava = lavaLevel;
                    }
                } else if (ground < lavaLevel + CRUST_ABOVE) {
                    cover = noise.fine(x * 1.7 + 91, z * 1.7) > 0.2
                            ? GroundOverride.MAGMA : GroundOverride.OBSIDIAN;
                } else {
                    cover = GroundOverride.VOLCANIC;
                }
                // Columns without lava are held in at the lava level.
                if (lava != lava) {
                    shape.holdIn(lavaLevel);
                }
            } else {
                // Converts the crater radius into the oval frame along this column's ray, so s
                // runs from 0 at the rim to 1 at the foot.
                double rimOval = rimRadius * (d / ds);
                double s = Math.clamp((d - rimOval) / (foot - rimOval), 0, 1);
                double add = rise * Math.pow(1 - s, STEEPNESS);
                add -= drop * (1 - smoothstep(0, 0.35, s));
                // Carries the rim ripple across the first 10% of the flank, so there is no step at
                // the rim.
                add += ripple * (1 - smoothstep(0, 0.1, s));
                // Flank texture only away from the rim and the foot.
                double flank = smoothstep(0.02, 0.2, s) * (1 - smoothstep(0.8, 1, s));
                add += rise * BULGE * noise.lobe(x * 1.6, z * 1.6) * flank;
                // Gullies where the radial erosion noise is near zero.
                double e = noise.erosion(ux * foot * 0.45, s * radius * 0.28, uz * foot * 0.45);
                double gully = 1 - smoothstep(0, GULLY_WIDTH, Math.abs(e));
                add -= GULLY_DEPTH * rise * flank * gully;
                // Toward the foot the cone rides on the natural ground rather
                // than on its base.
                double onLand = smoothstep(0.55, 0.95, s);
                // The upper cone stands on base, and the lower cone rides on natural ground. There
                // only positive additions count, so gullies and the breach never dig below natural
                // at the foot.
                ground = (base + add) * (1 - onLand) + (natural + Math.max(add, 0)) * onLand;
                hold = 1 - smoothstep(0.7, 1, s);
                // Volcanic cover near the summit and down the gullies.
                double volcanic = Math.max(1 - smoothstep(0.35, 0.8, s),
                        gully * 0.85 * (1 - smoothstep(0.75, 0.95, s)));
                if (volcanic > 0.5 + 0.5 * noise.fine(x * 1.9 + 311, z * 1.9 - 173)) {
                    cover = GroundOverride.VOLCANIC;
                }
            }
            if (hold <= 0) {
                return;
            }
            shape.height = ground;
            shape.claim(LandformKind.VOLCANO, hold);
            if (lava == lava) {
                shape.lava = lava;
            }
            if (cover != GroundOverride.NONE) {
                shape.ground = cover;
            }
        }

        /**
         * Distance in the cone's oval frame: the component across the axis is
         * scaled by {@code stretch}.
         */
        private double oval(double dx, double dz) {
            double along = dx * axisX + dz * axisZ;
            double across = (dz * axisX - dx * axisZ) * stretch;
            return Math.sqrt(along * along + across * across);
        }
    }

    /**
     * A crater lake: a lobed lake bowl with a beach, a stepped cliff ring, a
     * crest and an outer flank blending into the natural ground, plus one
     * islet in the lake.
     */
    public record Caldera(double centerX, double centerZ, double radius, double lakeLevel, double rimRise, double flank,
                          double islandX, double islandZ, double islandRadius, double islandRise, double depth, long seed) implements Landform {

        /** How far the water's edge wanders with the shared lobe noise. */
        static final double LOBES = 0.20;

        /** Width of the shallows inside the shoreline, in columns. */
        static final double SHALLOWS = 3;

        /** Beach width beyond the shoreline, in columns. */
        static final double BEACH = 5;

        /** Width of the cliff ring, in columns. */
        static final double CLIFF = 9;

        /** Width of the crest ring beyond the cliffs, in columns. */
        static final double CREST = 10;

        /** Face height per ledge of the stepped inner wall. */
        static final double LEDGE = 5;

        /** Fraction of each step that stays a flat bench. */
        static final double BENCH = 0.3;

        /** Height of the beach's top above the lake. */
        static final double BEACH_TOP = 1.4;

        /** Wander of the islet's water line, as a fraction of its radius. */
        static final double ISLAND_LOBES = 0.30;

        /** Width of the islet's sloping shelf, as a fraction of its radius. */
        static final double ISLAND_SHELF = 0.3;

        /** Gully depth on the outer flank, as a fraction of the rim rise. */
        static final double GULLY_DEPTH = 0.06;

        private double reach() {
            // The flank's noise adds up to 25%, hence 1.25, plus 4 columns spare.
            return radius * (1 + LOBES) + BEACH + CLIFF + CREST
                    + flank * 1.25 + 4;
        }

        /** Radius at which the crest begins, at the widest shoreline. */
        public double crestFrom() {
            // At the widest shoreline; the crest at any given column may begin nearer.
            return radius * (1 + LOBES) + BEACH + CLIFF;
        }

        @Override
        public LandformKind kind() {
            return LandformKind.CALDERA;
        }

        @Override
        public double minX() {
            return centerX - reach();
        }

        @Override
        public double minZ() {
            return centerZ - reach();
        }

        @Override
        public double maxX() {
            return centerX + reach();
        }

        @Override
        public double maxZ() {
            return centerZ + reach();
        }

        @Override
        public void shape(double x, double z, LandformShape shape, LandformNoise noise) {
            double dx = x - centerX;
            double dz = z - centerZ;
            double r = Math.sqrt(dx * dx + dz * dz);
            if (r >= reach()) {
                return;
            }
            double natural = shape.height;
            double shore = radius * (1 + LOBES * noise.lobe(x * 1.3, z * 1.3));
            // Rim height wanders with broad and fine noise.
            double rim = lakeLevel + rimRise + 2.5 * noise.lobe(x * 0.7 + 500, z * 0.7) + noise.fine(x, z);
            double cliffFrom = shore + BEACH;
            double cliffTo = cliffFrom + CLIFF;
            double crestTo = cliffTo + CREST;
            // Beyond this noisy outer edge the column is left alone.
            double outer = crestTo + flank * (1 + 0.25 * noise.lobe(x * 0.45, z * 0.45));
            if (r >= outer) {
                return;
            }
            double ground;
            double hold;
            GroundOverride cover = GroundOverride.NONE;
            double inside = shore - SHALLOWS;
            if (r < inside) {
                // Lake bowl, kept at least a little below the surface.
                double q = r / inside;
                double bowl = Math.pow(1 - q * q, 0.8);
                // The beach blend starts at lakeLevel − 1.2, matching the bowl's edge where q = 1,
                // and the bed never rises above 0.6 under the lake.
                ground = Math.min(lakeLevel - 1.2 - depth * bowl + 0.8 * noise.fine(x * 1.3, z * 1.3) * bowl, lakeLevel - 0.6);
                hold = 1;
            } else if (r < cliffFrom) {
                // Climbs from lakeLevel − 1.2 to BEACH_TOP above the lake, where the cliff starts.
                ground = lakeLevel - 1.2 + (BEACH_TOP + 1.2) * smoothstep(inside, cliffFrom, r);
                // Sand or gravel beach.
                cover = noise.fine(x * 0.8 - 57, z * 0.8) > -0.1 ? GroundOverride.SAND : GroundOverride.GRAVEL;
                hold = 1;
            } else if (r < cliffTo) {
                double top = lakeLevel + BEACH_TOP;
                // Steepest at the beach, easing toward the rim.
                double rise = (rim - top) * Math.pow(smoothstep(cliffFrom, cliffTo, r), 0.6);
                double steps = rise / LEDGE;
                double ledge = Math.floor(steps);
                // The first BENCH share of each 5-column step stays flat.
                double stepped = (ledge + smoothstep(BENCH, 1, steps - ledge)) * LEDGE;
                // Ledges fade out at both edges of the cliff ring.
                double ledges = smoothstep(cliffFrom, cliffFrom + 2, r) * smoothstep(cliffTo, cliffTo - 2, r);
                ground = top + rise + (stepped - rise) * ledges;
                cover = GroundOverride.VOLCANIC;
                hold = 1;
            } else if (r < crestTo) {
                // Crest dipping gently outward from the rim.
                double t = (r - cliffTo) / CREST;
                // Ends 1.5 below the rim, where the outer flank's crest starts.
                ground = rim - 1.5 * t * t;
                if (noise.fine(x * 1.9 + 311, z * 1.9 - 173) < 0.2) {
                    cover = GroundOverride.VOLCANIC;
                }
                hold = 1;
            } else {
                // Outer flank falling from the crest to the natural ground,
                // cut by erosion gullies; it never lowers natural ground.
                double u = (r - crestTo) / (outer - crestTo);
                double crest = rim - 1.5;
                // Crest at u = 0 and natural at u = 1.
                double slope = crest - (crest - natural) * (1 - Math.pow(1 - u, 1.6));
                double flankBand = smoothstep(0.05, 0.25, u)
                        * (1 - smoothstep(0.75, 1, u));
                double e = noise.erosion(dx / r * radius * 0.6, u * flank * 0.3, dz / r * radius * 0.6);
                slope -= GULLY_DEPTH * rimRise * flankBand * (1 - smoothstep(0, 0.16, Math.abs(e)));
                // Never lowers natural ground.
                ground = Math.max(natural, slope);
                if (1 - smoothstep(0.1, 0.5, u) > 0.5 + 0.5 * noise.fine(x * 1.9 + 311, z * 1.9 - 173)) {
                    cover = GroundOverride.VOLCANIC;
                }
                // 0.8 at the crest, fading to 0 between 30% and 100% of the flank.
                hold = 0.8 * (1 - smoothstep(0.3, 1, u));
            }
            // One islet, on its own offset noise.
            double ix = x - islandX;
            double iz = z - islandZ;
            double islandShore = islandRadius * (1 + ISLAND_LOBES * noise.lobe(x * 3.1 + 77, z * 3.1));
            double qi = Math.sqrt(ix * ix + iz * iz) / islandShore;
            // The islet is confined to the lake bowl, so the beach and cliffs stay intact.
            if (r < inside && qi < 1 + ISLAND_SHELF) {
                // The islet's water line stands 0.9 above the lake, so its shore is dry.
                double crown = lakeLevel + 0.9;
                double dome;
                if (qi < 1) {
                    double oneMinus = 1 - qi * qi;
                    dome = crown + islandRise * Math.pow(oneMinus, 1.2)
                            + 1.2 * noise.fine(x * 1.7, z * 1.7) * oneMinus;
                } else {
                    // The shelf blends from the crown down to the lake bed between qi 1 and 1.3.
                    dome = crown + (ground - crown)
                            * smoothstep(1, 1 + ISLAND_SHELF, qi);
                }
                if (dome > ground) {
                    ground = dome;
                    // Volcanic top, gravel fringe near the water.
                    if (qi < 0.55 && noise.fine(x * 2.3, z * 2.3 - 41) > -0.35) {
                        cover = GroundOverride.VOLCANIC;
                    } else if (qi > 0.75 && ground < lakeLevel + 2.2) {
                        cover = GroundOverride.GRAVEL;
                    }
                }
            }
            if (hold <= 0) {
                return;
            }
            shape.height = ground;
            shape.claim(LandformKind.CALDERA, hold);
            // Water only on the lake side of the cliffs and only below the lake level. Dry columns
            // up to the crest are held in at the lake level instead.
            if (r < cliffFrom && ground < lakeLevel) {
                // The lake floor holds the standing water column.
                shape.water = lakeLevel;
            } else if (r < crestTo) {
                shape.holdIn(lakeLevel);
            }
            if (cover != GroundOverride.NONE) {
                shape.ground = cover;
            }
        }
    }

    /**
     * An alpine tarn: a lobed lake bowl under a cirque headwall, an end
     * moraine with boulders on the outlet side, and a spill channel and
     * trough running down to the outlet.
     */
    public record Tarn(double centerX, double centerZ, double radius, double level, double depth,
                       double outX, double outZ, double outletX, double outletZ, double outletLevel,
                       int sourceCellX, int sourceCellZ, int firstReach, long seed) implements Landform {

        /** How far the shore wanders with the shared lobe noise. */
        static final double LOBES = 0.20;

        /** Hold of the spill channel. */
        static final double HOLD = 0.9;

        /** Width of the shore before the walls rise, in columns. */
        static final double SHORE = 3;

        /** Rise per column across the shore. */
        static final double SHORE_RISE = 0.25;

        /** Rise per column of the headwall. */
        static final double WALL_SLOPE = 2.3;

        /** Rise per column on the outlet side. */
        static final double FRONT_SLOPE = 0.6;

        /** Rise over which the rib texture grows before it caps. */
        static final double RIB_RISE = 12;

        /** Along-axis share over which the outlet side fades in. */
        static final double FRONT_FROM = 0.3;

        static final double FRONT_TO = 0.8;

        /** How far the walls reach beyond the shore. */
        static final double WALL_REACH = 44;

        /** Width over which the walls' hold fades out. */
        static final double WALL_FADE = 14;

        /** Steepest fall from natural ground toward the carved ground, per column. */
        static final double EDGE_SLOPE = 2.5;

        /** Width of the end moraine beyond the shore. */
        static final double MORAINE = 7;

        /** Height of the moraine's ridge. */
        static final double MORAINE_RISE = 2.4;

        /** Half-width of the spill channel's bed. */
        static final double SPILL_HALF = 1.3;

        /** Width of the spill channel's banks. */
        static final double SPILL_EDGE = 0.9;

        /** Meander amplitude of the outlet stream's centerline, in columns. */
        static final double SPILL_SWAY = 0.8;

        /** Along-stream distance of one outlet meander, in columns. */
        static final double SPILL_WAVELENGTH = 17;

        /** Depth of the channel bed below its water. */
        static final double SPILL_DEPTH = 0.9;

        static final double SPILL_BANK = 2.5;

        /** Distance over which the spill surface falls to the outlet level. */
        static final double SPILL_DROP = 3;

        /** How far upstream the held water level is read. */
        static final double SPILL_BESIDE = 1.5;

        /** Half-width of the outlet trough's floor, as a fraction of the radius. */
        static final double TROUGH_HALF = 0.7;

        /** Rise per column of the trough's sides. */
        static final double TROUGH_SLOPE = 0.55;

        /** Width of the corridor beside the trough before its hold fades. */
        static final double TROUGH_BANKS = 10;

        /** How far the trough runs past the outlet. */
        static final double TROUGH_BEYOND = 6;

        static final int BOULDERS = 7;

        static final double BOULDER_RADIUS_MIN = 1.2;

        static final double BOULDER_RADIUS_SWING = 1.1;

        /** Distance from the center to the outlet. */
        public double outletDistance() {
            return Math.hypot(outletX - centerX, outletZ - centerZ);
        }

        private double reach() {
            // Covers whichever is farther: the walls around the widest shore, or the trough run
            // past the outlet.
            return Math.max(radius * (1 + LOBES) + WALL_REACH,
                    outletDistance() + TROUGH_BEYOND + 2);
        }

        /** Along-axis distance where the spill channel begins. */
        private double spillStart() {
            return radius * 0.6;
        }

        /** Along-axis distance where the spill surface starts to fall. */
        double spillFall() {
            // The fall starts just past the widest shore plus its beach, but no later than
            // SPILL_DROP before the outlet, so the water reaches outletLevel by the outlet. With
            // radius 20 and outlet 40: min(24 + 3 + 1.5, 37) = 28.5, completing at 31.5.
            return Math.min(radius * (1 + LOBES) + SHORE + SPILL_BESIDE, outletDistance() - SPILL_DROP);
        }

        /** Water level of the spill channel at an along-axis distance. */
        public double spillLevel(double along) {
            double fall = spillFall();
            return level + (outletLevel - level) * smoothstep(fall, fall + SPILL_DROP, along);
        }

        @Override
        public LandformKind kind() {
            return LandformKind.TARN;
        }

        @Override
        public double minX() {
            return centerX - reach();
        }

        @Override
        public double minZ() {
            return centerZ - reach();
        }

        @Override
        public double maxX() {
            return centerX + reach();
        }

        @Override
        public double maxZ() {
            return centerZ + reach();
        }

        @Override
        public void shape(double x, double z, LandformShape shape, LandformNoise noise) {
            double dx = x - centerX;
            double dz = z - centerZ;
            double r = Math.sqrt(dx * dx + dz * dz);
            double reach = reach();
            if (r >= reach) {
                return;
            }
            double natural = shape.height;
            double along = dx * outX + dz * outZ;
            double across = dz * outX - dx * outZ;
            // 1 on the outlet side, 0 under the headwall.
            double front = r > 1e-6 ? smoothstep(FRONT_FROM, FRONT_TO, along / r) : 0;
            double shore = radius * (1 + LOBES * noise.lobe(x * 1.4, z * 1.4));
            double ground;
            double hold;
            double water = Double.NaN;
            GroundOverride cover = GroundOverride.NONE;
            double outlet = outletDistance();
            if (r < shore) {
                // Lake bowl, kept at least a little below the surface.
                double q = r / shore;
                double bowl = Math.pow(1 - q * q, 0.85);
                // The lake bed is never above 0.6 below the level.
                ground = Math.min(level - 0.7 - depth * bowl + 0.5 * noise.fine(x * 1.6, z * 1.6) * bowl,
                        level - 0.6);
                water = level;
                hold = 1;
            } else {
                double e = r - shore;
                // Cirque walls: a short shore, then a steep ribbed headwall
                // easing to a gentler slope on the outlet side.
                double rise = Math.max(e - SHORE, 0);
                double ribs = 0.25 * noise.fine(x * 1.2, z * 1.2);
                double slope = WALL_SLOPE * (1 - front) + FRONT_SLOPE * front;
                // At the shore the wall is level + 0.9, and it climbs 0.75 over the SHORE columns.
                // On the headwall with e = 13 it stands 0.9 + 0.75 + 2.3 × 10 = 24.65 above the
                // level, before ribs.
                double cirque = level + 0.9 + SHORE_RISE * Math.min(e, SHORE)
                        + slope * rise
                        + WALL_SLOPE * ribs * (1 - front) * Math.min(rise, RIB_RISE);
                // A trough runs along the outlet axis down to the outlet.
                double trough = Double.POSITIVE_INFINITY;
                // 1 within 0.7 radius plus 10 of the axis, fading over a further WALL_FADE.
                double corridor = 1 - smoothstep(radius * TROUGH_HALF + TROUGH_BANKS,
                        radius * TROUGH_HALF + TROUGH_BANKS + WALL_FADE, Math.abs(across));
                double t = along > 0
                        ? smoothstep(0, radius, along) * corridor * (1 - smoothstep(outlet - 2, outlet + TROUGH_BEYOND, along))
                        : 0;
                // The trough floor falls from the lip beyond the moraine to
                // just above the outlet level.
                double lipEnd = radius + MORAINE;
                if (along > 0 && along < outlet + TROUGH_BEYOND) {
                    double s = Math.clamp(
                            (along - lipEnd) / Math.max(outlet - lipEnd, 1), 0, 1);
                    double floor = level + 0.9
                            + (outletLevel + 1 - level - 0.9) * s;
                    trough = floor + TROUGH_SLOPE
                            * Math.max(Math.abs(across) - radius * TROUGH_HALF, 0);
                    // Where t is below 1, the trough rises toward the cirque. At t = 0 it is never
                    // below the cirque, so the min below picks the cirque.
                    trough += Math.max(cirque - trough, 0) * (1 - t);
                }
                double carved = Math.min(natural, Math.min(cirque, trough));
                // The edge extends from the walls' reach toward the full reach where the trough
                // weight t is 1, so the trough keeps cutting out to the outlet.
                double end = shore + WALL_REACH + (reach - shore - WALL_REACH) * t;
                // The carved ground may sit at most EDGE_SLOPE per column below natural, counted
                // back from end. Four columns inside end it is at most 10 below, and at or past
                // end it equals natural.
                ground = Math.max(carved, natural - EDGE_SLOPE * Math.max(end - r, 0));
                double walls = 1 - smoothstep(shore + WALL_REACH - WALL_FADE, shore + WALL_REACH, r);
                double fade = along > 0
                        ? Math.max((1 - smoothstep(outlet - 2, outlet + TROUGH_BEYOND, along)) * corridor, walls)
                        : walls;
                hold = 0.85 * fade;
                // Within 4 columns of the shore the ground is gravel, fully held, and at least 0.9
                // above the lake. The hold-in below uses the same 4-column band.
                if (e < 4) {
                    ground = Math.max(ground, level + 0.9);
                    cover = GroundOverride.GRAVEL;
                    hold = 1;
                } else if (front < 0.5 && natural - carved > 1.5) {
                    cover = GroundOverride.BARE;
                }
                // A low end moraine across the outlet side, with boulders.
                if (front > 0 && e < MORAINE) {
                    // The sine is 0 at the shore and at MORAINE and peaks at 3.5 columns out. It
                    // is scaled by front, so the ridge vanishes under the headwall.
                    double ridge = Math.pow(Math.sin(Math.PI * e / MORAINE), 0.8) * front;
                    double hummocks = 0.7 + 0.3 * noise.lobe(x * 3.3, z * 3.3) + 0.25 * noise.fine(x * 2.2, z * 2.2);
                    ground = Math.max(ground, level + 0.9 + MORAINE_RISE * ridge * hummocks);
                    cover = GroundOverride.GRAVEL;
                    double boulder = boulder(x, z, shore);
                    if (boulder > 0) {
                        ground += boulder;
                        cover = GroundOverride.BARE;
                    }
                }
            }
            // Hold in the lake along the shore and across the moraine.
            if (r >= shore && (r - shore < 4 || (front > 0 && r - shore < MORAINE))) {
                shape.holdIn(level);
            }
            // The spill channel: a meandering notch from the lake toward the
            // outlet, its water stepping down from the lake level to the
            // outlet level.
            if (along > spillStart() && along < outlet + 2 + SPILL_BESIDE) {
                double sway = SPILL_SWAY * Math.sin(along * (2 * Math.PI / SPILL_WAVELENGTH));
                double off = Math.abs(across - sway);
                // The water level is read SPILL_BESIDE upstream, so the banks hold back the higher
                // water just above each drop.
                double upstream = spillLevel(along - SPILL_BESIDE);
                // 4.7 is also the boulder clearance in boulder(), so channel water is never held
                // against a boulder.
                if (off < 4.7 && r >= shore) {
                    shape.holdIn(upstream);
                }
                if (along < outlet + 2 && off < SPILL_HALF + SPILL_EDGE) {
                    double spill = spillLevel(along);
                    double bed = spill - SPILL_DEPTH;
                    double cut = smoothstep(SPILL_HALF + SPILL_EDGE, SPILL_HALF, off);
                    // The notch only lowers ground and fades across the banks.
                    double notched = bed < ground ? ground + (bed - ground) * cut : ground;
                    if (notched < spill) {
                        ground = notched;
                        // Inside the lake the lake's water and cover win. Only beyond the shore
                        // does the channel set its own water and clear the gravel or bare cover.
                        if (water != water) {
                            // Keep the bed at least a full block below the
                            // channel's water.
                            ground = Math.min(notched, Math.ceil(spill) - 1);
                            water = spill;
                            cover = GroundOverride.NONE;
                        }
                    } else {
                        // Dry banks: not above the surrounding ground, and not
                        // below the upstream water either.
                        ground = Math.max(notched, Math.min(ground, upstream));
                    }
                    // Channel columns are held at least as firmly as HOLD.
                    hold = Math.max(hold, HOLD);
                }
            }
            if (hold <= 0) {
                return;
            }
            shape.height = ground;
            shape.claim(LandformKind.TARN, hold);
            if (water == water) {
                shape.water = water;
            }
            if (cover != GroundOverride.NONE) {
                shape.ground = cover;
            }
        }

        /**
         * Height of the tallest boulder over a column, for boulders strewn on
         * the end moraine with the spill channel kept clear.
         */
        private double boulder(double x, double z, double shore) {
            double highest = 0;
            for (int k = 0; k < BOULDERS; k++) {
                long hash = SiteGrid.mix(seed + k * 0x9E3779B97F4A7C15L);
                // Spreads boulders within ±0.9 radians of the outlet axis.
                double angle = (SiteGrid.unit(hash, 0) - 0.5) * 1.8;
                // Skip boulders whose offset from the outlet axis would land
                // in the channel.
                double side = Math.sin(angle);
                // 4.7 matches the spill channel's held band in shape(), off < 4.7. A boulder is
                // skipped when its offset from the axis at about mid-moraine (radius + 3.5) would
                // fall inside that band.
                if (Math.abs(side) * (radius + 3.5) < 4.7) {
                    continue;
                }
                // Between 0.25 and 0.75 of the moraine's width beyond the radius: radius + 1.75 to
                // radius + 5.25.
                double distance = radius + MORAINE * (0.25 + 0.5 * SiteGrid.unit(hash, 1));
                // Rotates the outlet direction by angle to place the boulder.
                double cx = centerX + (outX * Math.cos(angle) - outZ * side) * distance;
                double cz = centerZ + (outZ * Math.cos(angle) + outX * side) * distance;
                double r = BOULDER_RADIUS_MIN + BOULDER_RADIUS_SWING * SiteGrid.unit(hash, 2);
                double bx = x - cx;
                double bz = z - cz;
                double d2 = bx * bx + bz * bz;
                if (d2 < r * r) {
                    // An 80%-squashed sphere cap added on top of the moraine.
                    highest = Math.max(highest, Math.sqrt(r * r - d2) * 0.8);
                }
            }
            return highest;
        }
    }
}
