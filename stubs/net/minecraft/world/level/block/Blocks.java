// Stand-in for Minecraft's Blocks: the blocks the mod places or reads, and air.
package net.minecraft.world.level.block;

/**
 * Makes only the blocks the mod places or reads, each once; every constructor call numbers that
 * block's states in Block.BLOCK_STATE_REGISTRY, so state ids follow this field order, with air
 * first. Unlike Minecraft's blocks, water and lava here have no level property, and each block
 * carries just its name, properties and two traits.
 */
public final class Blocks {

    public static final Block AIR = new Block("air", false, false);
    public static final Block WATER = new Block("water", false, true);
    public static final Block LAVA = new Block("lava", false, true);

    public static final Block STONE = solid("stone");
    public static final Block DEEPSLATE = solid("deepslate");
    public static final Block BEDROCK = solid("bedrock");
    public static final Block ANDESITE = solid("andesite");
    public static final Block DIORITE = solid("diorite");
    public static final Block GRANITE = solid("granite");
    public static final Block CALCITE = solid("calcite");
    public static final Block TUFF = solid("tuff");
    public static final Block BASALT = new RotatedPillarBlock("basalt");
    public static final Block OBSIDIAN = solid("obsidian");
    public static final Block MAGMA_BLOCK = solid("magma_block");
    public static final Block COBBLESTONE = solid("cobblestone");
    public static final Block MOSSY_COBBLESTONE = solid("mossy_cobblestone");
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block TERRACOTTA = solid("terracotta");
    public static final Block SAND = solid("sand");
    public static final Block RED_SAND = solid("red_sand");
    public static final Block GRAVEL = solid("gravel");
    public static final Block CLAY = solid("clay");
    public static final Block MUD = solid("mud");
    public static final Block DIRT = solid("dirt");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block ROOTED_DIRT = solid("rooted_dirt");
    public static final Block GRASS_BLOCK = new SnowyBlock("grass_block");
    public static final Block PODZOL = new SnowyBlock("podzol");
    public static final Block MYCELIUM = new SnowyBlock("mycelium");
    public static final Block MOSS_BLOCK = solid("moss_block");
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block SNOW = new SnowLayerBlock("snow");

    public static final Block OAK_LOG = new RotatedPillarBlock("oak_log");
    public static final Block SPRUCE_LOG = new RotatedPillarBlock("spruce_log");
    public static final Block BIRCH_LOG = new RotatedPillarBlock("birch_log");

    public static final Block SHORT_GRASS = plant("short_grass");
    public static final Block FERN = plant("fern");
    public static final Block POPPY = plant("poppy");
    public static final Block OXEYE_DAISY = plant("oxeye_daisy");
    public static final Block AZURE_BLUET = plant("azure_bluet");
    public static final Block ALLIUM = plant("allium");
    public static final Block MOSS_CARPET = plant("moss_carpet");
    public static final Block SUGAR_CANE = plant("sugar_cane");
    public static final Block LILY_PAD = plant("lily_pad");
    public static final Block SEAGRASS = new Block("seagrass", false, true);
    public static final Block TALL_GRASS = new DoublePlantBlock("tall_grass", false);
    public static final Block LARGE_FERN = new DoublePlantBlock("large_fern", false);
    public static final Block TALL_SEAGRASS = new DoublePlantBlock("tall_seagrass", true);

    private Blocks() {
    }

    private static Block solid(String name) {
        return new Block(name, true, false);
    }

    private static Block plant(String name) {
        return new Block(name, false, false);
    }
}
