// Stand-in for Minecraft's launcher (not the game). It builds one client from its arguments, calls
// the client entry points named in every fabric.mod.json on the class path, ticks at 20 per
// second and plays the actions it is given, in order:
//   --gameDir DIR --username NAME --uuid UUID --accessToken TOKEN
//   --server HOST[:PORT] --players NAME=UUID,NAME=UUID   (no server: no level and no player)
//   --wait MS | --key NAME | --click X,Y | --scroll X,Y,AMOUNT | --type TEXT | --shot FILE.png
// Without actions it waits, presses the hub key (h) and saves the open screen to GAMEDIR/frame.png.
package net.minecraft.client.main;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Minecraft client = boot(args);
        List<String[]> actions = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (List.of("--wait", "--key", "--click", "--scroll", "--type", "--shot").contains(args[i])) {
                actions.add(new String[] {args[i], args[i + 1]});
            }
        }
        if (actions.isEmpty()) {
            actions.add(new String[] {"--wait", "500"});
            actions.add(new String[] {"--key", "h"});
            actions.add(new String[] {"--wait", "500"});
            actions.add(new String[] {"--shot", new File(client.gameDirectory, "frame.png").getPath()});
        }
        for (String[] action : actions) {
            String[] parts = action[1].split(",");
            switch (action[0]) {
                case "--wait" -> run(client, Long.parseLong(action[1]));
                case "--key" -> client.pressKey(keyCode(action[1]));
                case "--click" -> client.click(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                case "--scroll" -> client.scroll(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
                case "--type" -> client.type(action[1]);
                default -> client.saveFrame(Path.of(action[1]));
            }
            client.tick();
            client.renderFrame();
        }
        client.stop();
        System.exit(0);
    }

    /** Builds the client from its arguments and calls the mods' client entry points. */
    public static Minecraft boot(String... args) throws Exception {
        // These defaults differ from the game's launcher: the game directory is run rather than
        // the working folder, and the username is a fixed Player with no random number after it.
        String gameDir = option(args, "--gameDir", "run");
        String name = option(args, "--username", "Player");
        UUID uuid = UUID.fromString(option(args, "--uuid",
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString()));
        String token = option(args, "--accessToken", uuid.toString().replace("-", ""));
        String server = option(args, "--server", null);
        new File(gameDir).mkdirs();

        ClientTickEvents.END_CLIENT_TICK.listeners().clear();
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().clear();
        KeyMapping.resetAll();
        PayloadTypeRegistry.playC2S().clear();

        Minecraft client = new Minecraft(new File(gameDir).getAbsoluteFile(), new User(name, uuid, token),
            server == null ? null : new ServerData(server));
        if (server != null) {
            ClientLevel level = new ClientLevel();
            LocalPlayer player = new LocalPlayer(new GameProfile(uuid, name));
            level.players().add(player);
            for (String other : option(args, "--players", "").split(",")) {
                if (other.contains("=")) {
                    String[] pair = other.split("=", 2);
                    level.players().add(new RemotePlayer(new GameProfile(UUID.fromString(pair[1]), pair[0])));
                }
            }
            client.level = level;
            client.player = player;
        }
        Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                // Only client entry points run here. Fabric Loader also runs main entry points
                // before them, and it honours adapters and field or method references, which this
                // code reads as plain class names.
                if (entrypoints == null || !entrypoints.has("client")) {
                    continue;
                }
                for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                    String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                    System.out.println("[HOST] client entry point " + className);
                    ((ClientModInitializer) Class.forName(className).getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        return client;
    }

    /** Ticks (and draws a frame) at 20 per second for the given time. */
    public static void run(Minecraft client, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            client.tick();
            client.renderFrame();
            Thread.sleep(50L);
        }
    }

    public static int keyCode(String name) {
        return switch (name.toLowerCase()) {
            case "escape" -> 256;
            case "enter" -> 257;
            case "backspace" -> 259;
            case "right" -> 262;
            case "left" -> 263;
            case "down" -> 264;
            case "up" -> 265;
            default -> Character.toUpperCase(name.charAt(0));
        };
    }

    private static String option(String[] args, String key, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(key)) {
                return args[i + 1];
            }
        }
        return fallback;
    }
}
