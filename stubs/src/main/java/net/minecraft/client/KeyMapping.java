// Stand-in for Minecraft's key mapping (not the game): counts presses of its key until consumed.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
        ALL.add(this);
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    /** Host: a key pressed with no screen open. */
    public static void click(int key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }

    /** Host: forget the mappings of an earlier boot. */
    public static void resetAll() {
        ALL.clear();
    }
}
