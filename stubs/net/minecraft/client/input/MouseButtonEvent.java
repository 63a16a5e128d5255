// Stand-in for Minecraft's MouseButtonEvent: where a mouse button went down or up (0 is the left one).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
