// Stand-in for Minecraft's Structure: a kind of structure; no kinds exist in this stand-in.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
