// Stand-in for Minecraft's RegistryFriendlyByteBuf: a plain growable byte buffer, written at the end
// and read from the front, enough for an attachment's sync round trip.
package net.minecraft.network;

import java.util.Arrays;

public class RegistryFriendlyByteBuf {

    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    /** The length as a var-int, then the bytes. */
    public RegistryFriendlyByteBuf writeByteArray(byte[] array) {
        int length = array.length;
        while ((length & ~0x7F) != 0) {
            writeByte((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        writeByte(length);
        ensure(array.length);
        System.arraycopy(array, 0, bytes, writerIndex, array.length);
        writerIndex += array.length;
        return this;
    }

    public byte[] readByteArray() {
        int length = 0;
        // Unlike the game's reader, which fails after five var-int bytes, this loop keeps taking
        // bytes until one lacks the high bit.
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            length |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
        }
        if (length > readableBytes()) {
            // The game throws a DecoderException here instead.
            throw new IndexOutOfBoundsException("Byte array of " + length + " with " + readableBytes() + " readable");
        }
        byte[] out = Arrays.copyOfRange(bytes, readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    private int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void writeByte(int b) {
        ensure(1);
        bytes[writerIndex++] = (byte) b;
    }

    private byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("No byte left to read");
        }
        return bytes[readerIndex++];
    }

    private void ensure(int more) {
        if (writerIndex + more > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + more));
        }
    }
}
