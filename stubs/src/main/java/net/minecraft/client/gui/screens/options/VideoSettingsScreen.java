// Stand-in for Minecraft's video settings screen (not the game): shows its title; Escape goes back.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    private final Screen lastScreen;

    /**
     * The minecraft and options arguments are ignored and there is no option list. The title is
     * literal text, not the game's translated one.
     */
    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(Component.literal("Video Settings"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF202020);
        graphics.centeredText(this.font, this.title, this.width / 2, 15, -1);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.lastScreen);
    }
}
