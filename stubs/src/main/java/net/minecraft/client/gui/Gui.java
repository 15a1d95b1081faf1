// Stand-in for Minecraft's GUI holder (not the game): sets the open screen and sizes it.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        this.minecraft.screen = screen;
        if (screen != null) {
            screen.init(this.minecraft, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        }
    }
}
