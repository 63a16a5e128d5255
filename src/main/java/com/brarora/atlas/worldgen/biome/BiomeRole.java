/*
 * Names each biome a column can be classified as and pairs it with its vanilla registry path and
 * the SurfaceCover its surface is laid with. Both values are fixed for each constant when the enum
 * is loaded. Because declaration order fixes the ordinals, inserting or moving a constant shifts
 * the ordinal of every constant after it. isCave picks out the three underground roles by
 * identity.
 */
package com.brarora.atlas.worldgen.biome;

import com.brarora.atlas.worldgen.surface.SurfaceCover;

/**
 * The vanilla biome a column is classified as. The chooser packs these by ordinal (see
 * {@link BiomeChooser}).
 *
 * <p>Every role carries the {@link SurfaceCover} its surface is laid with.
 */
public enum BiomeRole {

	// ----- ocean and freshwater -----
	DEEP_FROZEN_OCEAN("deep_frozen_ocean", SurfaceCover.SOIL),
	DEEP_COLD_OCEAN("deep_cold_ocean", SurfaceCover.SOIL),
	DEEP_OCEAN("deep_ocean", SurfaceCover.SOIL),
	DEEP_LUKEWARM_OCEAN("deep_lukewarm_ocean", SurfaceCover.SOIL),
	FROZEN_OCEAN("frozen_ocean", SurfaceCover.SOIL),
	COLD_OCEAN("cold_ocean", SurfaceCover.SOIL),
	OCEAN("ocean", SurfaceCover.SOIL),
	LUKEWARM_OCEAN("lukewarm_ocean", SurfaceCover.SOIL),
	WARM_OCEAN("warm_ocean", SurfaceCover.SOIL),
	/**
	 * Rivers share SOIL with every ocean role above, so cover alone cannot tell water roles from
	 * land roles such as PLAINS.
	 */
	RIVER("river", SurfaceCover.SOIL),
	FROZEN_RIVER("frozen_river", SurfaceCover.SOIL),

	// ----- shore -----
	BEACH("beach", SurfaceCover.SAND),
	SNOWY_BEACH("snowy_beach", SurfaceCover.SAND),
	STONY_SHORE("stony_shore", SurfaceCover.STONE),
	SWAMP("swamp", SurfaceCover.SOIL),
	/**
	 * MANGROVE_SWAMP is the only role laid with MUD, while plain SWAMP uses SOIL.
	 */
	MANGROVE_SWAMP("mangrove_swamp", SurfaceCover.MUD),

	// ----- lowland -----
	MUSHROOM_FIELDS("mushroom_fields", SurfaceCover.MYCELIUM),
	PLAINS("plains", SurfaceCover.SOIL),
	SUNFLOWER_PLAINS("sunflower_plains", SurfaceCover.SOIL),
	SNOWY_PLAINS("snowy_plains", SurfaceCover.SOIL),
	/**
	 * ICE_SPIKES takes SNOW even though SNOWY_PLAINS and SNOWY_TAIGA keep SOIL.
	 */
	ICE_SPIKES("ice_spikes", SurfaceCover.SNOW),
	DESERT("desert", SurfaceCover.SAND),
	FOREST("forest", SurfaceCover.SOIL),
	FLOWER_FOREST("flower_forest", SurfaceCover.SOIL),
	BIRCH_FOREST("birch_forest", SurfaceCover.SOIL),
	OLD_GROWTH_BIRCH_FOREST("old_growth_birch_forest", SurfaceCover.SOIL),
	DARK_FOREST("dark_forest", SurfaceCover.SOIL),
	PALE_GARDEN("pale_garden", SurfaceCover.SOIL),
	TAIGA("taiga", SurfaceCover.SOIL),
	SNOWY_TAIGA("snowy_taiga", SurfaceCover.SOIL),
	/**
	 * PODZOL appears only on the two old-growth taigas and BAMBOO_JUNGLE.
	 */
	OLD_GROWTH_PINE_TAIGA("old_growth_pine_taiga", SurfaceCover.PODZOL),
	OLD_GROWTH_SPRUCE_TAIGA("old_growth_spruce_taiga", SurfaceCover.PODZOL),
	SAVANNA("savanna", SurfaceCover.SOIL),
	JUNGLE("jungle", SurfaceCover.SOIL),
	SPARSE_JUNGLE("sparse_jungle", SurfaceCover.SOIL),
	BAMBOO_JUNGLE("bamboo_jungle", SurfaceCover.PODZOL),

	// ----- plateau -----
	MEADOW("meadow", SurfaceCover.SOIL),
	CHERRY_GROVE("cherry_grove", SurfaceCover.SOIL),
	SAVANNA_PLATEAU("savanna_plateau", SurfaceCover.SOIL),
	BADLANDS("badlands", SurfaceCover.RED_SAND),
	ERODED_BADLANDS("eroded_badlands", SurfaceCover.RED_SAND),
	WOODED_BADLANDS("wooded_badlands", SurfaceCover.RED_SAND),

	// ----- shattered -----
	WINDSWEPT_HILLS("windswept_hills", SurfaceCover.SOIL),
	/**
	 * This is the only role laid with GRAVEL.
	 */
	WINDSWEPT_GRAVELLY_HILLS("windswept_gravelly_hills", SurfaceCover.GRAVEL),
	WINDSWEPT_FOREST("windswept_forest", SurfaceCover.SOIL),
	WINDSWEPT_SAVANNA("windswept_savanna", SurfaceCover.SOIL),

	// ----- mountain summits and slopes -----
	GROVE("grove", SurfaceCover.SNOW),
	/**
	 * All summit and slope roles use SNOW except STONY_PEAKS, which shares STONE with STONY_SHORE.
	 */
	SNOWY_SLOPES("snowy_slopes", SurfaceCover.SNOW),
	FROZEN_PEAKS("frozen_peaks", SurfaceCover.SNOW),
	JAGGED_PEAKS("jagged_peaks", SurfaceCover.SNOW),
	STONY_PEAKS("stony_peaks", SurfaceCover.STONE),

	// ----- underground -----
	DRIPSTONE_CAVES("dripstone_caves", SurfaceCover.SOIL),
	LUSH_CAVES("lush_caves", SurfaceCover.SOIL),
	DEEP_DARK("deep_dark", SurfaceCover.SOIL);

	/**
	 * This holds the registry path alone, without the namespace prefix.
	 */
	private final String vanillaName;
	private final SurfaceCover cover;

	BiomeRole(String vanillaName, SurfaceCover cover) {
		this.vanillaName = vanillaName;
		this.cover = cover;
	}

	/** The vanilla registry path, e.g. {@code plains} for the {@code minecraft:plains} biome. */
	public String vanillaName() {
		return vanillaName;
	}

	/** The material this biome's surface is laid with. */
	public SurfaceCover cover() {
		return cover;
	}

	/** Whether this is one of the cave biomes. */
	public boolean isCave() {
		// Compares by identity against the last three constants, so a cave role added elsewhere
		// answers false here unless it is listed too.
		return this == DRIPSTONE_CAVES || this == LUSH_CAVES || this == DEEP_DARK;
	}
}
