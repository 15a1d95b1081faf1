// Stand-in for Fabric API's client networking (not the library or a server): a registered payload
// is encoded with its codec and its size printed.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Checks only a registered codec and a player, not the server's accepted channels.
        return PayloadTypeRegistry.playC2S().codec(type) != null && Minecraft.getInstance().player != null;
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        if (!canSend(payload.type())) {
            throw new IllegalStateException("Cannot send " + payload.type().id());
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
            (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.playC2S().codec(payload.type());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        // Bytes are only counted and printed, never sent.
        codec.encode(buffer, payload);
        System.out.println("[HOST] sent " + payload.type().id() + " (" + buffer.readableBytes() + " bytes)");
    }
}
