package com.brarora.atlas.worldgen.surface;

/**
 * The materials the surface writer may place.
 *
 * <p>{@link #WATER} and {@link #LAVA} are fluids. {@link #ROCK_FACE} is not a
 * fill at all: it marks a run left to the pass that shaped the stone.
 */
public enum SurfaceMaterial {
    /**
     * ColumnLayers.uniformBetween never answers ROCK_FACE, while materialAt can.
     */
    BEDROCK,
    DEEPSLATE,
    STONE,
    DIRT,
    GRASS,
    SAND,
    SANDSTONE,
    RED_SAND,
    TERRACOTTA,
    GRAVEL,
    CLAY,
    SNOW,
    MYCELIUM,
    PODZOL,
    MUD,
    WATER,
    LAVA,
    TUFF,
    BASALT,
    ANDESITE,
    DIORITE,
    CALCITE,
    GRANITE,
    OBSIDIAN,
    MAGMA,
    COBBLESTONE,
    MOSSY_COBBLESTONE,
    ROOTED_DIRT,
    MOSS_BLOCK,
    COARSE_DIRT,
    ROCK_FACE
}
