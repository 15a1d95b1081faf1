// Stand-in for Minecraft's server entry (not the game): the server the client is on.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
