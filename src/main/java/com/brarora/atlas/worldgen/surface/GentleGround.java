package com.brarora.atlas.worldgen.surface;

/**
 * Tests whether ground is gentle: low enough and level with its neighbours.
 */
public final class GentleGround {

    public static final int REACH = 2;

    private GentleGround() {
    }

    /**
     * Whether {@code groundY} is at or below {@code maxGroundY} and each of
     * its four cardinal neighbours lies within {@code maxRise} of it.
     */
    public static boolean accepts(int groundY, int maxGroundY, int maxRise,
                                  int north, int south, int west, int east) {
        // The bounds are inclusive: with maxRise 1, a neighbour one block off passes and two
        // fails. Neighbours are compared only with groundY, never with each other.
        return groundY <= maxGroundY
                && Math.abs(north - groundY) <= maxRise
                && Math.abs(south - groundY) <= maxRise
                && Math.abs(west - groundY) <= maxRise
                && Math.abs(east - groundY) <= maxRise;
    }
}
