// Stand-in for Fabric API's payload type registry (not the library): client-to-server types.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry();
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<RegistryFriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        this.codecs.put(type, codec);
    }

    /** Host: the codec registered for a type, or null. */
    public StreamCodec<RegistryFriendlyByteBuf, ?> codec(CustomPacketPayload.Type<?> type) {
        return this.codecs.get(type);
    }

    /** Host: forget the types of an earlier boot. */
    public void clear() {
        this.codecs.clear();
    }
}
