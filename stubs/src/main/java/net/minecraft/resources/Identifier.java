// Stand-in for Minecraft's namespaced id (not the game).
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
