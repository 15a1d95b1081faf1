/*
 * Checks how TreeNetworkConfig reads config/tree_network.json under the game folder and how the
 * network manager behaves when the file is absent. The first test rewrites the file step by step
 * and checks the reason given for each state. The second boots with no file and counts the
 * disabled message in captured output.
 */
package com.example.emoteselect.client.treenetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeNetworkConfigTest {
    @TempDir
    Path dir;

    @Test
    void eachMissingFieldIsNamedAndOnlyACompleteConfigIsUsable() throws Exception {
        // Booting sets the game folder that load resolves the config path against.
        Main.boot("--gameDir", this.dir.toString());
        Path file = this.dir.resolve("config/tree_network.json");
        assertEquals(Optional.of("config/tree_network.json not found"), TreeNetworkConfig.load().disabledReason());
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{}");
        assertEquals(Optional.of("supabaseUrl and publishableKey missing"), TreeNetworkConfig.load().disabledReason());
        Files.writeString(file, "{\"supabaseUrl\":\"http://127.0.0.1:1\"}");
        assertEquals(Optional.of("publishableKey missing"), TreeNetworkConfig.load().disabledReason());
        // A blank supabaseUrl counts as missing even when a key is present.
        Files.writeString(file, "{\"publishableKey\":\"k\",\"supabaseUrl\":\"  \"}");
        assertEquals(Optional.of("supabaseUrl missing"), TreeNetworkConfig.load().disabledReason());
        // Text that is not JSON gives the same reason as an empty object: both fields missing.
        Files.writeString(file, "not json");
        assertEquals(Optional.of("supabaseUrl and publishableKey missing"), TreeNetworkConfig.load().disabledReason());
        Files.writeString(file, "{\"publishableKey\":\"k\",\"supabaseUrl\":\"http://127.0.0.1:1\"}");
        assertTrue(TreeNetworkConfig.load().usable());
    }

    @Test
    void withoutAConfigTheNetworkStaysDisabledAndSaysSoOnce() throws Exception {
        // The none subfolder holds no config, so the manager has nothing to load.
        Minecraft client = Main.boot("--gameDir", this.dir.resolve("none").toString(), "--server", "play.example.net");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream original = System.out;
        // Output is captured only around the ticks. The finally block restores the console even if
        // a tick throws.
        System.setOut(new java.io.PrintStream(out, true));
        try {
            for (int i = 0; i < 5; i++) {
                client.tick();
            }
        } finally {
            System.setOut(original);
        }
        assertEquals(TreeNetworkStatus.DISABLED, TreeNetworkManager.instance().status());
        // Counts occurrences. With limit -1, split keeps trailing empty parts, so one message
        // gives 2 parts even at the very end, and 2 minus 1 is 1.
        assertEquals(1, out.toString().split("Tree Network disabled", -1).length - 1);
        // lastError holds the same reason text that load gives for a missing file.
        assertEquals("config/tree_network.json not found", TreeNetworkManager.instance().lastError());
    }
}
