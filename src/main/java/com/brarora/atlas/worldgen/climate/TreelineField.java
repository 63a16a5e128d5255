package com.brarora.atlas.worldgen.climate;

/**
 * The treeline and the bands beneath it: forest below, a narrow krummholz fringe, a meadow belt,
 * and rock above.
 *
 * <p>The line depends on aspect: on north-facing slopes it runs lower, on south-facing slopes
 * higher. Aspect is read off two ground samples north and south of the column.</p>
 */
public final class TreelineField {

    /** Fringe and meadow bands, in blocks. */
    public static final float MEADOW_BAND = 14;
    public static final float KRUMMHOLZ_BAND = 10;

    /** Sampling step north and south for the aspect read. */
    public static final double ASPECT_STEP = 8;
    /** Rise per block at which northness saturates. */
    public static final float ASPECT_FULL = 0.8F;
    /** How much lower, in blocks, a fully north-facing slope runs its treeline. */
    public static final float ASPECT_DROP = 16;
    public static final float ASPECT_MOUNTAIN = 0.25F;

    public enum Belt {
        FOREST, KRUMMHOLZ, MEADOW, ROCK;
    }

    private TreelineField() {
    }

    /**
     * Northness in [-1,1] from two ground samples a step to the south and north.
     * Positive = north-facing.
     */
    public static float northness(double southGround, double northGround) {
        // The samples are 16 blocks apart. Ground higher to the south than to the north falls away
        // northward, which makes the slope north-facing.
        double rise = (southGround - northGround) / (2.0 * ASPECT_STEP);
        // A rise of 0.8 per block, a 12.8-block difference, saturates at 1.
        return (float) Math.clamp(rise / ASPECT_FULL, -1.0, 1.0);
    }

    /**
     * The treeline's height shift from aspect, positive up: north-facing slopes get a negative
     * shift.
     */
    public static float aspectShift(float northness) {
        // A fully north-facing slope drops the line 16 blocks. A fully south-facing slope raises
        // it 16.
        return -ASPECT_DROP * northness;
    }

    /** The band at height {@code y}, given the (aspect-shifted) rock line. */
    public static Belt belt(float y, float rockLine) {
        if (y >= rockLine) {
            return Belt.ROCK;
        }
        if (y >= rockLine - MEADOW_BAND) {
            return Belt.MEADOW;
        }
        // With rockLine 120: rock at 120 and above, meadow from 106, krummholz from 96, forest
        // below 96.
        return y >= rockLine - MEADOW_BAND - KRUMMHOLZ_BAND ? Belt.KRUMMHOLZ : Belt.FOREST;
    }
}
