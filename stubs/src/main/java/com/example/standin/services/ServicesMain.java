// Services stand-in (not the real services): one process on 127.0.0.1 serving, over HTTP and
// WebSocket, small working replacements for Supabase (auth, REST, realtime), Mojang's API and
// session server, the Minecraft services' skin endpoints, a skin gallery, textures and Modrinth.
// Every answer is computed from the folder it is started with and from what clients sent it.
//
//   java ... com.example.standin.services.ServicesMain [--dir FOLDER] [--port 8787] [--key KEY]
//
// FOLDER: skins/Name.png, skins/Name.slim.png (players and gallery skins),
//         content/resourcepack|datapack|shader/<files> (one Modrinth project a file).
package com.example.standin.services;

import java.nio.file.Path;

import io.javalin.Javalin;

public final class ServicesMain {
    private ServicesMain() {
    }

    public static void main(String[] args) {
        Path dir = Path.of(option(args, "--dir", "."));
        int port = Integer.parseInt(option(args, "--port", "8787"));
        String key = option(args, "--key", "standin-publishable-key");
        start(dir, port, key);
        System.out.println("[SERVICES] serving " + dir.toAbsolutePath() + " on http://127.0.0.1:" + port + " (publishable key " + key + ")");
    }

    /** Starts all routes; port 0 picks a free port (see {@code app.port()}). */
    public static Javalin start(Path dir, int port, String key) {
        Javalin app = Javalin.create(config -> config.showJavalinBanner = false);
        new SupabaseStandIn(key).routes(app);
        new GameServicesStandIn(dir).routes(app);
        return app.start("127.0.0.1", port);
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }
}
