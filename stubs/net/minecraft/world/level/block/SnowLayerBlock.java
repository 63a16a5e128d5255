// Stand-in for Minecraft's SnowLayerBlock: snow 1 to 8 layers deep; it does not block motion.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class SnowLayerBlock extends Block {

    public static final Property<Integer> LAYERS = Property.integer("layers", 1, 8);

    public SnowLayerBlock(String name) {
        super(name, false, false, LAYERS);
    }
}
