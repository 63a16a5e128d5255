// Stand-in for Minecraft's Blender: blending with old-format chunks, which never exist here.
package net.minecraft.world.level.levelgen.blending;

public final class Blender {

    private static final Blender EMPTY = new Blender();

    private Blender() {
    }

    public static Blender empty() {
        return EMPTY;
    }
}
