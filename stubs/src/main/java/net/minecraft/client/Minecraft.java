// Stand-in for Minecraft's client (not the game): one client with a game directory, screens, a level
// and players when "on a server", a task queue run each tick, and the host's input and frame paths.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {
    /**
     * GUI size and scale are fixed here; in the game they follow the window size and the GUI-scale
     * option.
     */
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    public static final int GUI_SCALE = 2;
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public volatile Screen screen;
    public volatile ClientLevel level;
    public volatile LocalPlayer player;
    private final User user;
    private final ServerData currentServer;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int mouseX = -1;
    private int mouseY = -1;

    public Minecraft(File gameDirectory, User user, ServerData currentServer) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.currentServer = currentServer;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return this.user;
    }

    public ServerData getCurrentServer() {
        return this.currentServer;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public void execute(Runnable task) {
        this.tasks.add(task);
    }

    // ---- the host's part ----

    /** One client tick: queued tasks, then the level's clock, then end-of-tick listeners. */
    public void tick() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
        if (this.level != null) {
            this.level.tickTime();
        }
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** A key press goes to the open screen, or to the key mappings when none is open. */
    public void pressKey(int key) {
        if (this.screen != null) {
            this.screen.keyPressed(new KeyEvent(key, 0, 0));
        } else {
            KeyMapping.click(key);
        }
    }

    public void click(double x, double y) {
        this.mouseX = (int) x;
        this.mouseY = (int) y;
        if (this.screen != null) {
            this.screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        }
    }

    public void scroll(double x, double y, double amount) {
        if (this.screen != null) {
            this.screen.mouseScrolled(x, y, 0.0D, amount);
        }
    }

    public void type(String text) {
        text.codePoints().forEach(codepoint -> {
            if (this.screen != null) {
                this.screen.charTyped(new CharacterEvent(codepoint, 0));
            }
        });
    }

    /** Draws the open screen with Java2D, at GUI_SCALE pixels a GUI unit. */
    public BufferedImage renderFrame() {
        BufferedImage image = new BufferedImage(GUI_WIDTH * GUI_SCALE, GUI_HEIGHT * GUI_SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, GUI_SCALE);
        // A fixed green backdrop stands in for the world or menu background that the game would
        // draw.
        graphics.fill(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF3A5A40);
        if (this.screen != null) {
            this.screen.extractRenderState(graphics, this.mouseX, this.mouseY, 0.0F);
        }
        graphics.dispose();
        return image;
    }

    public void saveFrame(Path png) throws IOException {
        if (png.getParent() != null) {
            Files.createDirectories(png.getParent());
        }
        ImageIO.write(renderFrame(), "png", png.toFile());
        System.out.println("[HOST] frame saved to " + png.toAbsolutePath());
    }

    /**
     * Only CLIENT_STOPPING listeners run; nothing else is shut down or saved.
     */
    public void stop() {
        for (ClientLifecycleEvents.ClientStopping listener : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) {
            listener.onClientStopping(this);
        }
    }
}
