// Stand-in for Minecraft's DoublePlantBlock: a two-block plant (lower half by default).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoublePlantBlock extends Block {

    public static final Property<DoubleBlockHalf> HALF =
            Property.of("half", DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER);

    public DoublePlantBlock(String name, boolean underwater) {
        super(name, false, underwater, HALF);
    }
}
