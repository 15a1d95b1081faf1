// Stand-in for Minecraft's Util (not the game): opening a link or folder prints what would open.
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static final class OS {
        public void openUri(String uri) {
            System.out.println("[HOST] open " + uri);
        }

        public void openPath(Path path) {
            System.out.println("[HOST] open " + path.toAbsolutePath());
        }
    }
}
