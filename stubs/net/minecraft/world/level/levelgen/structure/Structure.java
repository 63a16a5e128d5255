// Stand-in for Minecraft's Structure: a kind of structure, named by each start.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
