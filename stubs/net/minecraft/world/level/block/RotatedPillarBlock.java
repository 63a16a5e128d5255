// Stand-in for Minecraft's RotatedPillarBlock: a log-like block laid along an axis (upright by default).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

public class RotatedPillarBlock extends Block {

    public static final Property<Direction.Axis> AXIS =
            Property.of("axis", Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z);

    public RotatedPillarBlock(String name) {
        super(name, true, false, AXIS);
    }
}
