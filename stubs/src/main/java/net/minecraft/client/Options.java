// Stand-in for Minecraft's options (not the game): the video settings screen takes it.
package net.minecraft.client;

public class Options {
}
