// Stand-in for Minecraft's mouse button event (not the game), in GUI coordinates.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
