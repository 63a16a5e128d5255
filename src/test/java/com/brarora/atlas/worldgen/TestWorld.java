package com.brarora.atlas.worldgen;

/**
 * The one world the test classes share, so its terrain tiles and site surveys are built once. All
 * tests ask about the stretch x 0..1023, z -1024..-1 of seed 2, which holds a rural outpost, a
 * canyon enclave, a river, dry land and an underground bunker.
 */
public final class TestWorld {

    public static final AtlasWorld WORLD = new AtlasWorld(2L);

    private TestWorld() {
    }
}
