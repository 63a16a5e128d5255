// Stand-in for Minecraft's FluidState: the fluid in a block (only its type is kept).
package net.minecraft.world.level.material;

public record FluidState(Fluid getType) {
}
