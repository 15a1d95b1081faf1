// Stand-in for Minecraft's packet buffer (not the game): a growing byte buffer.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class RegistryFriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writer;
    private int reader;

    public int readableBytes() {
        return this.writer - this.reader;
    }

    public void writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public void writeByteArray(byte[] bytes) {
        writeInt(bytes.length);
        write(bytes);
    }

    /**
     * The length prefix is a fixed four-byte int rather than the game's VarInt, and it is not
     * checked against the readable bytes.
     */
    public byte[] readByteArray() {
        int length = readInt();
        byte[] bytes = Arrays.copyOfRange(this.data, this.reader, this.reader + length);
        this.reader += length;
        return bytes;
    }

    public void writeBoolean(boolean value) {
        write(new byte[] {(byte) (value ? 1 : 0)});
    }

    /**
     * Reads are not bounded by the writer index, whereas a Netty buffer would throw.
     */
    public boolean readBoolean() {
        return this.data[this.reader++] != 0;
    }

    private void writeLong(long value) {
        write(ByteBuffer.allocate(8).putLong(value).array());
    }

    private long readLong() {
        long value = ByteBuffer.wrap(this.data, this.reader, 8).getLong();
        this.reader += 8;
        return value;
    }

    private void writeInt(int value) {
        write(ByteBuffer.allocate(4).putInt(value).array());
    }

    private int readInt() {
        int value = ByteBuffer.wrap(this.data, this.reader, 4).getInt();
        this.reader += 4;
        return value;
    }

    private void write(byte[] bytes) {
        if (this.writer + bytes.length > this.data.length) {
            this.data = Arrays.copyOf(this.data, Math.max(this.data.length * 2, this.writer + bytes.length));
        }
        System.arraycopy(bytes, 0, this.data, this.writer, bytes.length);
        this.writer += bytes.length;
    }
}
