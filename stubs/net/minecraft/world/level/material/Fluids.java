// Stand-in for Minecraft's Fluids: the fluid types the mod schedules ticks for.
package net.minecraft.world.level.material;

public final class Fluids {

    public static final Fluid WATER = new Fluid("water");

    private Fluids() {
    }
}
