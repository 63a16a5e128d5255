package com.brarora.atlas.worldgen.surface;

/**
 * The plants of the ground.
 *
 * <ul>
 *   <li><b>Dry land</b> ({@code depth == 0}): the ambient scatter — meadow
 *       grass, wildflowers, sugarcane near water — over a few soil tops,
 *       gated by {@code rise}.</li>
 *   <li><b>Water banks</b> ({@code depth > 0}): seagrass and lily pads,
 *       gated by {@code energy} so swift water stays bare.</li>
 * </ul>
 *
 * <p>Every roll is a keyed hash of seed, column and a per-layer salt, so the
 * result is repeatable and layers sharing a column do not correlate.
 */
public final class BankFlora {

    /** The rise ceiling for sugar cane. */
    static final float REED_RISE = 1.0f;

    /** The least depth for seagrass, and for tall seagrass. */
    static final int SEAGRASS_DEPTH = 2;
    static final int TALL_SEAGRASS_DEPTH = 3;
    /** How deep a pad rides, and how much current breaks it free. */
    static final int LILY_DEPTH = 2;
    static final float LILY_ENERGY = 0.35f;

    /**
     * Changing a salt reshuffles every roll made with it, so the same seed then places that layer
     * differently.
     */
    public static final long SALT_SCATTER = 1554480658L;
    public static final long SALT_PLANT = 596551L;
    public static final long SALT_DEBRIS = 13705719L;

    /** Driftwood on dry sand or gravel, per column. */
    static final float DRIFTWOOD_CHANCE = 0.012f;

    /** Below this, a bank grows nothing. */
    static final float PLANT_BED = 0.05f;

    private BankFlora() {
    }

    /**
     * The debris lying on a dry column: driftwood on sand or gravel of
     * uncovered soil, otherwise nothing.
     */
    public static Debris debris(SurfaceCover cover, SurfaceMaterial top, float rise, float roll) {
        if (cover != SurfaceCover.SOIL && cover != SurfaceCover.PODZOL) {
            return Debris.NONE;
        }
        if (top == SurfaceMaterial.SAND || top == SurfaceMaterial.GRAVEL) {
            // About 1.2% of dry sand or gravel columns get a log.
            return roll < DRIFTWOOD_CHANCE ? Debris.LOG : Debris.NONE;
        }
        return Debris.NONE;
    }

    /**
     * A keyed hash in [0,1).
     *
     * @param salt a layer constant, so layers sharing a column roll apart
     */
    public static float roll(long seed, int x, int z, long salt) {
        // x and z take different multipliers, so swapping them generally gives a different roll.
        long h = seed ^ salt ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h = (h ^ h >>> 31) * -4658895280553007687L;
        h = (h ^ h >>> 29) * -7723592293110705685L;
        h ^= h >>> 32;
        // Takes the top 24 bits times 2^-24, so the largest result is (2^24 - 1) / 2^24, which is
        // below 1 and exact in a float.
        return (h >>> 40) * 0x1.0p-24f;
    }

    /** The plant a column wears, or {@link SurfacePlant#NONE}. */
    public static SurfacePlant choose(
            SurfaceCover cover, SurfaceMaterial top, int depth, float rise, float energy, float roll, float patch) {
        // Only soil and podzol cover grows plants.
        if (cover != SurfaceCover.SOIL && cover != SurfaceCover.PODZOL) {
            return SurfacePlant.NONE;
        }
        if (depth > 0) {
            // An unknown energy grows nothing under water.
            return Float.isNaN(energy) ? SurfacePlant.NONE : aquatic(depth, energy, roll, patch);
        }
        // The ambient scatter needs a known rise.
        if (Float.isNaN(rise)) {
            return SurfacePlant.NONE;
        }
        return switch (top) {
            // Moss block: 55% carpet, 15% short grass, 30% bare.
            case MOSS_BLOCK -> roll < 0.55f ? SurfacePlant.MOSS_CARPET
                    : roll < 0.70f ? SurfacePlant.SHORT_GRASS
                    : SurfacePlant.NONE;
            case MOSSY_COBBLESTONE -> roll < 0.30f ? SurfacePlant.MOSS_CARPET : SurfacePlant.NONE;
            case GRASS, ROOTED_DIRT -> meadow(rise, roll);
            default -> SurfacePlant.NONE;
        };
    }

    private static SurfacePlant meadow(float rise, float roll) {
        // When rise exceeds REED_RISE, rolls under 0.14 fall through to short grass. In total 67%
        // of rolls plant something and 33% stay bare.
        if (rise <= REED_RISE && roll < 0.14f) {
            return SurfacePlant.SUGAR_CANE;
        }
        if (roll < 0.42f) {
            return SurfacePlant.SHORT_GRASS;
        }
        if (roll < 0.50f) {
            return SurfacePlant.TALL_GRASS;
        }
        if (roll < 0.57f) {
            return SurfacePlant.FERN;
        }
        if (roll < 0.60f) {
            return SurfacePlant.LARGE_FERN;
        }
        if (roll < 0.62f) {
            return SurfacePlant.POPPY;
        }
        if (roll < 0.64f) {
            return SurfacePlant.OXEYE_DAISY;
        }
        if (roll < 0.66f) {
            return SurfacePlant.AZURE_BLUET;
        }
        if (roll < 0.67f) {
            return SurfacePlant.ALLIUM;
        }
        return SurfacePlant.NONE;
    }

    private static SurfacePlant aquatic(int depth, float energy, float roll, float patch) {
        // Patch gate: a jittered patch value below the bed threshold grows nothing.
        if (!Float.isNaN(patch) && patch + (roll - 0.5f) * 0.3f < PLANT_BED) {
            return SurfacePlant.NONE;
        }
        // Lily pads are tested first, so at depth 2 in calm water a roll under 0.20 never becomes
        // seagrass.
        if (depth <= LILY_DEPTH && energy < LILY_ENERGY && roll < 0.20f) {
            return SurfacePlant.LILY_PAD;
        }
        if (depth >= SEAGRASS_DEPTH && energy < 0.66f) {
            // Tall seagrass takes only the top 8% of rolls at depth 3 or more.
            if (depth >= TALL_SEAGRASS_DEPTH && roll > 0.92f) {
                return SurfacePlant.TALL_SEAGRASS;
            }
            return roll > 0.55f ? SurfacePlant.SEAGRASS : SurfacePlant.NONE;
        }
        return SurfacePlant.NONE;
    }

    /** Debris lying on a dry column. */
    public enum Debris {
        NONE, LOG
    }
}
