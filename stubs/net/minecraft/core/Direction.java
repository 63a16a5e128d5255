// Stand-in for Minecraft's Direction: only the axes, which log blocks are turned along.
package net.minecraft.core;

public enum Direction {
    ;

    public enum Axis {
        X, Y, Z
    }
}
