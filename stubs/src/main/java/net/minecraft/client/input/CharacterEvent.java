// Stand-in for Minecraft's typed character event (not the game).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public boolean isAllowedChatCharacter() {
        return this.codepoint >= 32 && this.codepoint != 127 && this.codepoint != 167;
    }

    public String codepointAsString() {
        return Character.toString(this.codepoint);
    }
}
