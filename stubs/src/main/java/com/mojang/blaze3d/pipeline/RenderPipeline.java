// Stand-in for Minecraft's render pipeline handle (not the game's renderer).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
