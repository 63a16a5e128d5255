package com.brarora.atlas.worldgen.terrain;

import com.brarora.atlas.noise.FastNoiseLite;
import com.brarora.atlas.noise.NoiseSettings;
import com.brarora.atlas.worldgen.climate.ClimateBelts;
import com.brarora.atlas.worldgen.landform.LandformField;
import com.brarora.atlas.worldgen.landform.LandformKind;
import com.brarora.atlas.worldgen.landform.LandformShape;
import com.brarora.atlas.worldgen.landform.TerrainProbe;
import com.brarora.atlas.worldgen.relief.ReliefEngine;
import com.brarora.atlas.worldgen.relief.ReliefGuide;
import com.brarora.atlas.worldgen.relief.ReliefSample;
import com.brarora.atlas.worldgen.river.MeanderWarp;
import com.brarora.atlas.worldgen.surface.GroundOverride;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Composes the terrain height from layered noise: continent, ranges, hills,
 * floodplains, canyons, relief and landforms.
 *
 * <p>Every layer derives from the seed, so any chunk can be generated
 * independently. Each sampling thread owns its own scratch.
 */
public final class LayeredTerrainNoise implements TerrainProbe, ReliefGuide {

    // Per-layer salts mixed into the world seed.
    private static final int SALT_CONTINENT = 0x01A7A501;
    private static final int SALT_WARP_X = 0x01A7A502;
    private static final int SALT_WARP_Z = 0x01A7A503;
    private static final int SALT_MOUNTAIN = 0x01A7A504;
    private static final int SALT_MASSIF = 0x01A7A505;
    private static final int SALT_HILL = 0x01A7A506;
    private static final int SALT_FLOODPLAIN = 0x01A7A507;
    private static final int SALT_CANYON_REGION = 0x01A7A508;
    private static final int SALT_CANYON_PATH = 0x01A7A509;
    private static final int SALT_RANGE_GATE = 0x01A7A50A;
    private static final int SALT_RANGE_WARP_X = 0x01A7A50B;
    private static final int SALT_RANGE_WARP_Z = 0x01A7A50C;

    // Continentalness to height above sea level. Negative continentalness is
    // the submerged world.
    private static final MonotoneSpline CONTINENT_CURVE = new MonotoneSpline(
            new double[] {-1.00, -0.55, -0.35, -0.12, -0.04, 0.00, 0.15, 0.40, 0.70, 1.00},
            new double[] {-48, -40, -18, -8, -2, 2, 6, 18, 40, 56});

    // Belt value at which a range starts to rise.
    private static final double RANGE_FROM = 0.35;

    // The belt only lives where a lower-frequency gate fBm is high. The gate's
    // wavelength is the mountain scale times this multiplier; the gate opens
    // over RANGE_GATE_AT plus or minus RANGE_GATE_SPAN.
    private static final double RANGE_GATE_SCALE = 1.125;
    /**
     * The gate fades in from 0.13 and is fully open at 0.43 on the gate fBm.
     */
    private static final double RANGE_GATE_AT = 0.28;
    private static final double RANGE_GATE_SPAN = 0.15;

    // Belt curving amplitude and wavelength.
    private static final double RANGE_WARP = 900.0;
    private static final double RANGE_WARP_SCALE = 2500.0;

    // Massif modulation: uplift is scaled between MASSIF_LOW and 1 by the
    // massif noise, so ranges read as separate massifs.
    private static final double MASSIF_LOW = 0.3;
    private static final double MASSIF_SCALE = 1400.0;

    // Exponent applied to the mountain mask to get the uplift.
    private static final double UPLIFT_POWER = 0.75;

    // Uplift at which the relief blend reaches full strength.
    private static final double RELIEF_BLEND = 0.25;

    // Gully detail fades in over this rise of the relief ground above the base
    // height, in blocks.
    private static final double GULLY_FROM = 4.0;
    private static final double GULLY_TO = 30.0;

    // Mountain mask range over which wall ground materials fade in.
    private static final double SCULPT_FROM = 0.1;
    private static final double SCULPT_TO = 0.4;

    // Couloir: a steep face with strongly negative fluting.
    private static final double COULOIR_STEEP = 0.90;
    private static final double COULOIR_EDGE = 0.35;

    // Spine: a steep face with strongly positive fluting.
    private static final double SPINE_STEEP = 1.0;
    private static final double SPINE_EDGE = 0.45;

    // Scree fades in with face steepness and fades out again on the steepest
    // faces; it is placed where the scree weight exceeds SCREE_EDGE.
    private static final double SCREE_STEEP_FROM = 0.30;
    private static final double SCREE_STEEP_FULL = 0.55;
    private static final double SCREE_STEEP_OFF = 1.3;
    private static final double SCREE_STEEP_END = 1.8;
    private static final double SCREE_EDGE = 0.50;

    // The ceiling ease at the default mountain height, and its upper bound.
    // Taller profiles get a wider ease.
    private static final double CEILING_EASE = 15.0;
    private static final double MAX_CEILING_EASE = 90.0;
    /**
     * Taken from the default profile so that ceilingEase returns exactly CEILING_EASE for a
     * profile with the default mountain height.
     */
    private static final double DEFAULT_MOUNTAIN_HEIGHT = TerrainProfile.defaults().mountainHeight();

    // Canyon wall easing and the lowest canyon floor relative to sea level.
    private static final double CANYON_WALL = 0.6;
    private static final double CANYON_FLOOR_ABOVE_SEA = 2.0;

    // compose() detail levels. GUIDE is the base surface plus the uplift
    // signal, without relief; SHAPE adds the relief without gully detail; FULL
    // adds the gully detail.
    private static final int GUIDE = 0;
    private static final int SHAPE = 1;
    private static final int FULL = 2;

    // Default relief tile setting handed to the relief engine.
    private static final int RELIEF_TILES = 48;

    private final long worldSeed;
    private final TerrainProfile profile;

    /** The height ceiling easing starts this far below the real ceiling. */
    private final double ceilingEase;

    private final FastNoiseLite continent;
    private final FastNoiseLite warpX;
    private final FastNoiseLite warpZ;
    private final FastNoiseLite rangeAxis;
    private final FastNoiseLite rangeGate;
    private final FastNoiseLite rangeWarpX;
    private final FastNoiseLite rangeWarpZ;
    private final FastNoiseLite massif;
    private final FastNoiseLite hills;
    private final FastNoiseLite floodplainRegion;
    private final FastNoiseLite canyonRegion;
    private final FastNoiseLite canyonPath;
    private final ClimateBelts belts;
    private final Strata strata;
    private final LandformField landforms;
    private final ReliefEngine relief;

    /** Per-thread scratch for landform shaping. */
    private final ThreadLocal<LandformShape> shapes = ThreadLocal.withInitial(LandformShape::new);

    /**
     * One column record per thread, reused by every fillHeights call on that thread; its contents
     * are only valid until the next sample.
     */
    private final ThreadLocal<TerrainColumn> columns = ThreadLocal.withInitial(TerrainColumn::new);
    /**
     * Carries the uplift from a GUIDE compose back to guide() and the routing methods on the same
     * thread, and holds the reusable relief sample.
     */
    private final ThreadLocal<Scratch> scratch = ThreadLocal.withInitial(Scratch::new);

    public LayeredTerrainNoise(long worldSeed, TerrainProfile profile) {
        this(worldSeed, profile, RELIEF_TILES);
    }

    /**
     * The reliefTiles value is passed unchanged to the relief engine; the two-argument constructor
     * uses RELIEF_TILES.
     */
    public LayeredTerrainNoise(long worldSeed, TerrainProfile profile, int reliefTiles) {
        this.worldSeed = worldSeed;
        this.profile = Objects.requireNonNull(profile, "profile");
        this.ceilingEase = ceilingEase(profile.mountainHeight());
        this.belts = new ClimateBelts(worldSeed);
        this.strata = new Strata(worldSeed);
        this.continent = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_CONTINENT), 1.0 / profile.continentScale())
                        .withFractal(NoiseSettings.FractalType.FBM, 4));
        this.warpX = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_WARP_X), 1.0 / profile.warpScale())
                        .withFractal(NoiseSettings.FractalType.FBM, 3));
        this.warpZ = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_WARP_Z), 1.0 / profile.warpScale())
                        .withFractal(NoiseSettings.FractalType.FBM, 3));
        this.rangeAxis = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_MOUNTAIN), 1.0 / profile.mountainScale()));
        this.rangeGate = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_RANGE_GATE), 1.0 / (profile.mountainScale() * RANGE_GATE_SCALE))
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.rangeWarpX = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_RANGE_WARP_X), 1.0 / RANGE_WARP_SCALE)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.rangeWarpZ = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_RANGE_WARP_Z), 1.0 / RANGE_WARP_SCALE)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.massif = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_MASSIF), 1.0 / MASSIF_SCALE)
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.hills = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_HILL), 1.0 / profile.hillScale())
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.floodplainRegion = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_FLOODPLAIN), 1.0 / profile.floodplainScale())
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        this.canyonRegion = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_CANYON_REGION),
                        1.0 / (profile.canyonScale() * 3.0)).withFractal(NoiseSettings.FractalType.FBM, 2));
        this.canyonPath = new FastNoiseLite(
                NoiseSettings.simplex(layerSeed(worldSeed, SALT_CANYON_PATH), 1.0 / profile.canyonScale())
                        .withFractal(NoiseSettings.FractalType.FBM, 2));
        // The landform field and the relief engine receive this instance, so they are built last,
        // after every noise layer, the belts and the strata are assigned.
        this.landforms = new LandformField(worldSeed, profile, this);
        this.relief = new ReliefEngine(this, new MeanderWarp(worldSeed, this), reliefTiles);
    }

    public TerrainProfile profile() {
        return profile;
    }

    @Override
    public long worldSeed() {
        return worldSeed;
    }

    @Override
    public int seaLevel() {
        return profile.seaLevel();
    }

    @Override
    public double reliefHeight() {
        return profile.mountainHeight();
    }

    public ReliefEngine relief() {
        return relief;
    }

    public Strata strata() {
        return strata;
    }

    public ClimateBelts belts() {
        return belts;
    }

    public LandformField landforms() {
        return landforms;
    }

    /**
     * The surface with full relief detail but without landform sites, before
     * the ceiling ease and clamp.
     */
    @Override
    public double baseHeight(double x, double z) {
        return compose(x, z, null, false, FULL);
    }

    /**
     * The surface with relief but without gully detail and without landform
     * sites, before the ceiling ease and clamp.
     */
    @Override
    public double shapeHeight(double x, double z) {
        return compose(x, z, null, false, SHAPE);
    }

    /**
     * The routing guidance for the relief: the surface without relief and
     * without landform sites in {@code out[0]}, plus the uplift of the same
     * sample in {@code out[1]}.
     */
    @Override
    public void guide(double x, double z, double[] out) {
        out[0] = compose(x, z, null, false, GUIDE);
        // Reads the uplift that the compose call on the line above stored on this thread, so both
        // lines must stay together and in this order.
        out[1] = scratch.get().uplift;
    }

    @Override
    public double continentalness(double x, double z) {
        double wx = warpX.sample(x, z) * profile.warpStrength();
        double wz = warpZ.sample(x, z) * profile.warpStrength();
        // The same warp, bias and clamp as the start of compose(). The two must change together or
        // the reported continentalness drifts from the surface.
        return Math.clamp(continent.sample(x + wx, z + wz) + profile.landBias(), -1, 1);
    }

    /** Continentalness to height on {@link #CONTINENT_CURVE}. */
    public double continentHeight(double continentalness) {
        return CONTINENT_CURVE.at(continentalness);
    }

    /** The mountain mask (belt times inland gate): continuous 0 to 1, zero near and below the coast. */
    @Override
    public float mountainMask(double x, double z) {
        return (float) ranges(x, z, continentalness(x, z));
    }

    /** The belt signal without the inland gate. */
    @Override
    public float rangeHint(double x, double z) {
        return (float) belts(x, z);
    }

    private double ranges(double x, double z, double c) {
        // Skip the belt noise where the inland gate is closed.
        double inland = smoothstep(0.02, 0.30, c);
        // Where the coast gate is closed (c at or below 0.02), the warp and belt noise are never
        // sampled.
        if (inland <= 0) {
            return 0;
        }

        return belts(x, z) * inland;
    }

    /** The belt signal alone, without the inland gate: continuous 0 to 1. */
    private double belts(double x, double z) {
        // The wide, slow gate confines belts to some regions, so not every zero line of the axis
        // noise becomes a range.
        double gate = smoothstep(RANGE_GATE_AT - RANGE_GATE_SPAN, RANGE_GATE_AT + RANGE_GATE_SPAN, rangeGate.sample(x, z));
        if (gate <= 0) {
            return 0;
        }

        double qx = x + rangeWarpX.sample(x, z) * RANGE_WARP;
        double qz = z + rangeWarpZ.sample(x, z) * RANGE_WARP;
        // The belt peaks at 1 along the zero line of the warped axis noise and falls off to either
        // side. The warp bends those lines so ranges curve.
        double belt = 1.0 - Math.abs(rangeAxis.sample(qx, qz));
        // The belt only counts where the axis noise is within 0.65 of zero (belt above
        // RANGE_FROM). A belt of 0.675 gives smoothstep 0.5 before gating.
        return smoothstep(RANGE_FROM, 1.0, belt) * gate;
    }

    /** The surface height at one sample, identical to what {@link #fillHeights} writes. */
    public float sampleHeight(double x, double z) {
        return compose(x, z, null, true, FULL);
    }

    /**
     * The surface height at one sample, also writing the full column record
     * into {@code out}.
     */
    public float sampleColumn(double x, double z, TerrainColumn out) {
        return compose(x, z, Objects.requireNonNull(out, "out"), true, FULL);
    }

    /**
     * Writes absolute surface heights for a {@code countX * countZ} column grid,
     * row-major, starting at {@code offset}. The grid begins at world
     * {@code (startX, startZ)} and steps by {@code step}.
     */
    public void fillHeights(float[] out, int offset, double startX, double startZ, int countX, int countZ, double step) {
        // Throws before writing anything if the grid does not fit in out from offset;
        // multiplyExact throws on an int overflow of the area.
        Objects.checkFromIndexSize(offset, Math.multiplyExact(countX, countZ), out.length);
        int index = offset;
        for (int k = 0; k < countZ; k++) {
            double z = startZ + k * step;
            for (int i = 0; i < countX; i++) {
                out[index++] = compose(startX + i * step, z, null, true, FULL);
            }
        }
    }

    /**
     * Heights plus the per-column landform water, lava, held water and ground
     * override, in the same layout.
     */
    public void fillHeights(float[] out, float[] water, float[] lava, float[] hold, GroundOverride[] ground,
            int offset, double startX, double startZ, int countX, int countZ, double step) {
        fillHeights(out, water, lava, hold, ground, null, null, null, offset, startX, startZ,
                countX, countZ, step);
    }

    /**
     * As above, also writing the mountain mask, relief flute and relief face
     * into the optional arrays when they are given.
     */
    public void fillHeights(float[] out, float[] water, float[] lava, float[] hold, GroundOverride[] ground,
            float @Nullable [] ranges, float @Nullable [] flutes, float @Nullable [] faces,
            int offset, double startX, double startZ, int countX, int countZ, double step) {
        int area = Math.multiplyExact(countX, countZ);
        Objects.checkFromIndexSize(offset, area, out.length);
        Objects.checkFromIndexSize(offset, area, water.length);
        Objects.checkFromIndexSize(offset, area, lava.length);
        Objects.checkFromIndexSize(offset, area, hold.length);
        Objects.checkFromIndexSize(offset, area, ground.length);
        TerrainColumn column = columns.get();
        int index = offset;
        for (int k = 0; k < countZ; k++) {
            double z = startZ + k * step;
            for (int i = 0; i < countX; i++) {
                // Every call overwrites all fields of the shared column, so no value from the
                // previous column leaks into this one.
                out[index] = compose(startX + i * step, z, column, true, FULL);
                ground[index] = column.landformGround;
                if (ranges != null) {
                    ranges[index] = column.mountain;
                }
                if (flutes != null) {
                    flutes[index] = column.flute;
                }
                if (faces != null) {
                    faces[index] = column.face;
                }
                lava[index] = column.landformLava;
                hold[index] = column.landformHold;
                // The index advances only on the last write, so every array is written at the same
                // slot.
                water[index++] = column.landformWater;
            }
        }
    }

    /**
     * Heights without landform sites, eased and clamped, in the same layout as
     * {@link #fillHeights}.
     */
    public void fillBaseHeights(float[] out, int offset, double startX, double startZ, int countX, int countZ, double step) {
        Objects.checkFromIndexSize(offset, Math.multiplyExact(countX, countZ), out.length);
        int index = offset;
        for (int k = 0; k < countZ; k++) {
            double z = startZ + k * step;
            for (int i = 0; i < countX; i++) {
                // sites is false, so landforms never shape these heights. The ceiling ease and the
                // clamp still apply.
                out[index++] = compose(startX + i * step, z, null, false, FULL);
            }
        }
    }

    /**
     * The ground rivers route by: the guidance surface, pulled toward the
     * relief floor where the terrain is uplifted, then eased under the ceiling
     * and clamped to the surface range.
     */
    public double routingGround(double x, double z) {
        double ground = compose(x, z, null, false, GUIDE);
        // The uplift of the compose call on the line above; it is zero where the mountain mask is
        // zero, so no relief lookup happens there.
        double uplift = scratch.get().uplift;
        if (uplift > 0) {
            double floor = relief.floor(x, z);
            if (!Double.isNaN(floor)) {
                // Math.max means a relief floor below the guidance surface never lowers it. The
                // pull is full once the uplift reaches RELIEF_BLEND.
                ground += (Math.max(ground, floor) - ground) * smoothstep(0, RELIEF_BLEND, uplift);
            }
        }
        return Math.clamp(ceiling(ground, profile.maxSurface(), ceilingEase),
                profile.minSurface(), profile.maxSurface());
    }

    /**
     * Routing heights for a {@code countX * countZ} column grid: the guidance
     * surface, pulled toward the relief node height of the enclosing 32-block
     * cell where the terrain is uplifted, then eased and clamped.
     */
    public void fillRoutingHeights(float[] out, int offset, double startX, double startZ, int countX, int countZ, double step) {
        Objects.checkFromIndexSize(offset, Math.multiplyExact(countX, countZ), out.length);
        Scratch buf = scratch.get();
        int index = offset;
        for (int k = 0; k < countZ; k++) {
            double z = startZ + k * step;
            for (int i = 0; i < countX; i++) {
                double x = startX + i * step;
                double ground = compose(x, z, null, false, GUIDE);
                double uplift = buf.uplift;
                if (uplift > 0) {
                    // Math.floor keeps cells aligned on negative coordinates: x = -1 is cell -1,
                    // whereas an int cast of -1/32.0 would give cell 0.
                    double node = relief.nodeHeight((int) Math.floor(x / ReliefEngine.CELL),
                            (int) Math.floor(z / ReliefEngine.CELL));
                    if (!Double.isNaN(node)) {
                        ground += (Math.max(ground, node) - ground) * smoothstep(0, RELIEF_BLEND, uplift);
                    }
                }
                out[index++] = (float) Math.clamp(ceiling(ground, profile.maxSurface(), ceilingEase),
                        profile.minSurface(), profile.maxSurface());
            }
        }
    }

    /** Fills a 16 by 16 chunk heightfield; column {@code index = lz * 16 + lx}. */
    public void fillChunkHeights(float[] out, int chunkX, int chunkZ) {
        // Chunk to block coordinates: chunk 2 starts at block 32. With step 1.0 there is one
        // sample per block.
        fillHeights(out, 0, chunkX << 4, chunkZ << 4, 16, 16, 1.0);
    }

    private float compose(double x, double z, @Nullable TerrainColumn column, boolean sites, int detail) {
        TerrainProfile p = profile;
        double sea = p.seaLevel();

        // Domain warp breaks up straight lines and the circular look of raw noise.
        double wx = warpX.sample(x, z) * p.warpStrength();
        double wz = warpZ.sample(x, z) * p.warpStrength();
        // Clamped to -1 to 1, the domain of CONTINENT_CURVE, after adding the profile's land bias.
        double c = Math.clamp(continent.sample(x + wx, z + wz) + p.landBias(), -1, 1);
        // The coastline falls between c = -0.04 (2 below sea) and c = 0 (2 above sea). c = 0.40
        // gives sea + 18 before the other layers.
        double height = sea + CONTINENT_CURVE.at(c);

        // Range mask, massif-modulated uplift and lowland floodplains.
        double mountain = ranges(x, z, c);
        // The massif noise is mapped from -1..1 to 0..1, so the uplift factor lies between
        // MASSIF_LOW and 1. A mask of 1 with massif noise 0 gives an uplift of 0.65.
        double uplift = mountain > 0
                ? Math.pow(mountain, UPLIFT_POWER) * (MASSIF_LOW + (1 - MASSIF_LOW) * ((massif.sample(x, z) + 1) * 0.5))
                : 0;
        // Lowland is a band from just below the coast (c -0.05 to 0.05) that fades out inland (c
        // 0.30 to 0.45).
        double lowland = smoothstep(-0.05, 0.05, c) * (1 - smoothstep(0.30, 0.45, c));
        double floodplain = 0;
        // A full mountain mask has no floodplain, so its region noise is not sampled there.
        if (lowland > 0 && mountain < 1) {
            floodplain = smoothstep(0.15, 0.55, floodplainRegion.sample(x, z)) * lowland * (1 - mountain);
        }

        // Hills are damped to 15% offshore and reach full amplitude at c = 0.20.
        double hillWeight = 0.15 + 0.85 * smoothstep(-0.02, 0.20, c);
        // Floodplain strength suppresses the hill noise, so a full floodplain adds no hills.
        height += hills.sample(x, z) * p.hillHeight() * hillWeight * (1 - floodplain);

        // Floodplains blend toward a fixed elevation just above sea level.
        if (floodplain > 0) {
            height = lerp(height, sea + p.floodplainLift(), floodplain);
        }

        // Canyons carve into the upper plateau only, away from lowlands and ranges.
        double canyon = 0;
        // A canyon depth of 0 or below disables canyons. Otherwise they only form from c = 0.18
        // upward and fade out with the mountain mask.
        double plateau = p.canyonDepth() > 0 ? smoothstep(0.18, 0.38, c) * (1 - mountain) : 0;
        if (plateau > 0) {
            double presence = smoothstep(0.25, 0.55, canyonRegion.sample(x, z)) * plateau;
            if (presence > 0) {
                // The same warp offsets as the continent, so canyon paths bend with the coastline
                // shapes.
                double distance = Math.abs(canyonPath.sample(x + wx, z + wz));
                if (distance < p.canyonWidth()) {
                    canyon = smoothstep(0, CANYON_WALL, 1.0 - distance / p.canyonWidth()) * presence;
                    // A canyon never cuts below sea + 2 and never raises a column already lower
                    // than that. A column at sea + 30 with a depth of 40 bottoms out at sea + 2.
                    double floor = Math.min(height, sea + CANYON_FLOOR_ABOVE_SEA);
                    height = Math.max(height - canyon * p.canyonDepth(), floor);
                }
            }
        }

        if (detail == GUIDE) {
            // GUIDE stops before relief and landforms. The uplift is left in the thread's scratch
            // for guide() and the routing methods.
            scratch.get().uplift = uplift;
            return (float) height;
        }

        // Where uplifted, pull the height toward the relief ground; the relief
        // never lowers the base height.
        double face = 0;
        double flute = 0;
        if (uplift > 0) {
            ReliefSample r = scratch.get().relief;
            relief.sample(x, z, uplift, r);
            // A NaN ground means the relief gives no value here, so the height, face and flute
            // stay unchanged.
            if (!Double.isNaN(r.ground)) {
                // The relief can only raise the base height, never carve below it.
                double ground = Math.max(height, r.ground);
                if (detail == FULL) {
                    // Gully detail only where the relief rises well above the base.
                    ground += r.gully * smoothstep(GULLY_FROM, GULLY_TO, ground - height);
                }
                // The relief is blended in linearly with smoothstep on the uplift, reaching full
                // strength at an uplift of 0.25. Low uplift keeps mostly the base surface.
                height += (ground - height) * smoothstep(0, RELIEF_BLEND, uplift);
                face = r.face;
                flute = r.flute;
            }
        }

        // Landform sites reshape the column when any is near.
        LandformKind landform = LandformKind.NONE;
        float landformWeight = 0;
        float landformWater = Float.NaN;
        float landformLava = Float.NaN;
        float landformHold = Float.NaN;
        GroundOverride landformGround = GroundOverride.NONE;
        // Sites shape only when asked for and when any site is near. Otherwise the kind stays NONE
        // with weight 0 and the water, lava and hold levels stay NaN.
        if (sites && landforms.near(x, z).length > 0) {
            LandformShape shape = shapes.get();
            landforms.shape(x, z, height, shape);
            height = shape.height;
            landform = shape.kind;
            landformWeight = shape.weight;
            landformWater = (float) shape.water;
            landformLava = (float) shape.lava;
            landformHold = (float) shape.hold;
            landformGround = shape.ground;
        }

        // On mountain faces without a landform ground, pick couloir, spine or
        // scree ground from the relief face and fluting.
        double sculpt = smoothstep(SCULPT_FROM, SCULPT_TO, mountain);
        if (landformGround == GroundOverride.NONE && sculpt > 0) {
            // Scree needs a moderate face (rising 0.30 to 0.55, gone again by 1.8) and a flute
            // that is not spine-like: full at -0.15 and below, none at 0.45 and above.
            double scree = sculpt * smoothstep(SCREE_STEEP_FROM, SCREE_STEEP_FULL, face)
                    * (1 - smoothstep(SCREE_STEEP_OFF, SCREE_STEEP_END, face))
                    * smoothstep(SPINE_EDGE, -0.15, flute);
            // Order sets precedence: couloir wins over spine, and both win over scree. A landform
            // ground always wins over all three.
            if (face >= COULOIR_STEEP && flute < -COULOIR_EDGE) {
                landformGround = GroundOverride.COULOIR;
            } else if (face >= SPINE_STEEP && flute > SPINE_EDGE) {
                landformGround = GroundOverride.SPINE;
            } else if (scree > SCREE_EDGE) {
                landformGround = GroundOverride.SCREE;
            }
        }

        // Ease the height under the ceiling and clamp it to the surface range.
        float surface = (float) Math.clamp(ceiling(height, p.maxSurface(), ceilingEase), p.minSurface(), p.maxSurface());
        // Without a column record only the surface is returned. Column fields describe this exact
        // sample, including the final surface.
        if (column != null) {
            column.continentalness = (float) c;
            column.mountain = (float) mountain;
            column.floodplain = (float) floodplain;
            column.canyon = (float) canyon;
            column.landform = landform;
            column.landformWeight = landformWeight;
            column.landformWater = landformWater;
            column.landformLava = landformLava;
            column.landformHold = landformHold;
            column.landformGround = landformGround;
            column.face = (float) face;
            column.flute = (float) flute;
            column.height = surface;
        }
        return surface;
    }

    private static final class Scratch {
        final ReliefSample relief = new ReliefSample();
        double uplift;
    }

    /** Derives a stable per-layer seed from the world seed with the splitmix64 mixer. */
    public static int layerSeed(long worldSeed, int salt) {
        // splitmix64 mixing: distinct salts spread to unrelated layer seeds even for adjacent salt
        // values and small world seeds.
        long h = worldSeed + (long) salt * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The two 32-bit halves are folded together so the int seed keeps entropy from the whole
        // 64-bit hash.
        return (int) (h ^ (h >>> 32));
    }

    /**
     * The ceiling's elbow: heights pass unchanged up to {@code maxSurface - ease},
     * above which tanh approaches the true ceiling asymptotically. C1 at the elbow.
     */
    static double ceiling(double height, double maxSurface, double ease) {
        double knee = maxSurface - ease;
        // With maxSurface 100 and ease 15, the knee is 85. A height of 100 maps to 85 + 15 *
        // tanh(1), about 96.4, and no height ever reaches 100. The slope is 1 at the knee.
        return height <= knee ? height : knee + ease * Math.tanh((height - knee) / ease);
    }

    /** The elbow backs off with the mountains: larger peaks get more room. */
    static double ceilingEase(double mountainHeight) {
        // The ease grows one-for-one with the extra mountain height: default + 30 gives 45. Lower
        // heights stay at 15, and the ease is capped at 90.
        return Math.clamp(CEILING_EASE + (mountainHeight - DEFAULT_MOUNTAIN_HEIGHT), CEILING_EASE, MAX_CEILING_EASE);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        // Reversed edges (edge0 > edge1) give a falling step, as used for scree fluting. Equal
        // edges would divide by zero and are never passed here.
        double t = Math.clamp((value - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double start, double end, double fraction) {
        return start + fraction * (end - start);
    }
}
