// Stand-in for Minecraft's StructureSet: a group of structures placed together; none exist here.
package net.minecraft.world.level.levelgen.structure;

public final class StructureSet {
}
