// Stand-in for Minecraft's SnowyBlock: ground whose top turns snowy under snow.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class SnowyBlock extends Block {

    public static final Property<Boolean> SNOWY = Property.bool("snowy");

    public SnowyBlock(String name) {
        super(name, true, false, SNOWY);
    }
}
