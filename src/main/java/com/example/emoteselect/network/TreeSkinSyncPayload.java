/*
 * Carries a player's UUID, raw skin bytes and slim-model flag as a custom packet. The codec is
 * built from a private write method and a static read method that must handle the fields in the
 * same order.
 */
package com.example.emoteselect.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client to server: the local player's new skin, so that the server can show it at once.
 */
public record TreeSkinSyncPayload(UUID uuid, byte[] bytes, boolean slim) implements CustomPacketPayload
{
  public static final Type<TreeSkinSyncPayload> TYPE =
    new Type<>(Identifier.fromNamespaceAndPath("emoteselect", "tree_skin_sync"));
  public static final StreamCodec<RegistryFriendlyByteBuf, TreeSkinSyncPayload> CODEC =
    StreamCodec.ofMember(TreeSkinSyncPayload::write, TreeSkinSyncPayload::read);

  private static TreeSkinSyncPayload read(RegistryFriendlyByteBuf buffer)
  {
    // Field order here must mirror write(): UUID, then the length-prefixed byte array, then the
    // boolean.
    return new TreeSkinSyncPayload(buffer.readUUID(), buffer.readByteArray(), buffer.readBoolean());
  }

  private void write(RegistryFriendlyByteBuf buffer)
  {
    buffer.writeUUID(this.uuid);
    buffer.writeByteArray(this.bytes);
    buffer.writeBoolean(this.slim);
  }

  @Override
  public Type<TreeSkinSyncPayload> type()
  {
    return TYPE;
  }
}
