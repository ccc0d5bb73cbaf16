/*
 * Builds a binary message in a growable in-memory buffer through chained write calls. Integers are
 * written big-endian, either at a fixed width or at a variable width marked by a prefix. Byte
 * strings get a 4-byte or variable-width length in front. The static LengthOf helpers give the
 * size the matching write calls will add, so sizes can be known in advance. build hands out the
 * bytes and drops the buffer, so it must come last; wrapWithLength copies the content instead and
 * leaves the writer usable.
 */
package com.zenmelin.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RawWriter {
    /**
     * Collects every written byte; build sets it to null.
     */
    ByteArrayOutputStreamExtended message;

    public static RawWriter Builder(int initialSize) {
        return new RawWriter(initialSize);
    }

    public static RawWriter Builder() {
        return new RawWriter();
    }

    public RawWriter(int initialSize) {
        message = new ByteArrayOutputStreamExtended(initialSize);
    }

    public RawWriter() {
        this(1024);
    }

    /**
     * Stores the byte's 8 bits as they are, so a Java byte of -1 lands as 0xff.
     */
    public RawWriter writeUnsignedByte(byte value) {
        message.write(value);
        return this;
    }

    public RawWriter writeUnsignedInt16(short value) {
        byte[] encoded = unsignedShortToBytes(value);
        message.write(encoded, 0, encoded.length);
        return this;
    }

    public RawWriter writeUnsignedInt32(int value) {
        byte[] encoded = unsignedIntToBytes(value);
        message.write(encoded, 0, encoded.length);
        return this;
    }

    public RawWriter writeUnsignedInt64(long value) {
        byte[] encoded = unsignedLongToBytes(value);
        message.write(encoded, 0, encoded.length);
        return this;
    }

    /**
     * The first byte starts with n one bits and then a 0 bit, which means n more bytes follow;
     * 0xff means eight full bytes follow, used for values above 56 bits and for negatives, which
     * are taken as their 64-bit pattern. Example: 300 fits 14 bits, so 0x012c | 0x8000 is written
     * as 81 2c; 0x123456 fits 21 bits, giving d2 34 56. Byte counts must match
     * LengthOfUnsignedIntVar.
     */
    public void writeUnsignedIntVar(long value) {
        if (value < 0) {
            writeUnsignedByte((byte) 0xff);
            writeUnsignedInt64(value);
        } else if (value <= 0x7fL) {
            writeUnsignedByte((byte) value); // 7 bit
        } else if (value <= 0x3fffL) {
            writeUnsignedInt16((short) (value | 0x8000)); // 14 bit
        } else if (value <= 0x1fffffL) {
            writeUnsignedByte((byte) ((value >>> 16) | 0xc0L)); // 21 bit
            writeUnsignedInt16((short) value);
        } else if (value <= 0xfffffffL) {
            writeUnsignedInt32((int)(value | 0xe0000000L)); // 28 bit
        } else if (value <= 0x7ffffffffL) {
            writeUnsignedByte((byte) ((value >>> 32) | 0xf0L)); // 35 bit
            writeUnsignedInt32((int)value);
        } else if (value <= 0x3ffffffffffL) {
            writeUnsignedInt16((short) ((value >>> 32) | 0xf800L)); // 42 bit
            writeUnsignedInt32((int)value);
        } else if (value <= 0x1ffffffffffffL) {
            writeUnsignedByte((byte) ((value >>> 48) | 0xfcL)); // 49 bit
            writeUnsignedInt16((short)(value >>> 32));
            writeUnsignedInt32((int)value);
        } else if (value <= 0xffffffffffffffL) {
            writeUnsignedInt64(value | 0xfe00000000000000L); // 56 bit
        } else {
            writeUnsignedByte((byte) 0xff);
            writeUnsignedInt64(value);
        }
    }

    /**
     * A null array writes nothing at all, unlike writeBytes, which writes a zero length.
     */
    public RawWriter write(byte[] value) {
        if (value != null) {
            message.write(value, 0, value.length);
        }
        return this;
    }

    public RawWriter write(byte[] value, int length) {
        if (value != null) {
            message.write(value, 0, length);
        }
        return this;
    }

    public RawWriter write(byte[] value, int offset, int length) {
        if (value != null) {
            message.write(value, offset, length);
        }
        return this;
    }

    public RawWriter write(byte value) {
        message.write(value);
        return this;
    }

    /**
     * Writes a 4-byte length and then the bytes; null is encoded exactly like an empty array.
     */
    public RawWriter writeBytes(byte[] value) {
        if (value == null) {
            writeUnsignedInt32(0);
        } else {
            writeUnsignedInt32(value.length);
            message.write(value, 0, value.length);
        }
        return this;
    }


    public RawWriter writeString(byte[] value) {
        if (value == null) {
            writeUnsignedInt32(0);
        } else {
            writeUnsignedInt32(value.length);
            write(value, value.length);
        }
        return this;
    }

    /**
     * Example: a 200-byte array needs a 2-byte length, since 200 > 0x7f, for 202 bytes in all,
     * which matches LengthOfVarString.
     */
    public RawWriter writeVarString(byte[] value) {
        if (value == null) {
            writeUnsignedIntVar(0);
        } else {
            writeUnsignedIntVar(value.length);
            write(value, value.length);
        }
        return this;
    }

    /**
     * Size that writeString adds: 4 plus the length, or 4 for null.
     */
    public static int LengthOfString(byte[] value) {
        return 4 + (value != null ? value.length : 0);
    }

    public static int LengthOfVarString(byte[] value) {
        int length = value != null ? value.length : 0;
        return LengthOfUnsignedIntVar(length) + length;
    }

    public int size() {
        return this.message.size();
    }

    /**
     * Copies the current size as 4 bytes followed by the content, so 3 content bytes give 00 00 00
     * 03 and then the content; the writer's own bytes are left in place for further writes.
     */
    public byte[] wrapWithLength() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4 + this.message.size());
            bos.write(unsignedIntToBytes(this.message.size()));
            this.message.writeTo(bos);
            return bos.toByteArray();
        } catch (IOException ex) {
            // in-memory streams do not fail in practice
        }
        return null;
    }

    /**
     * Returns the internal array itself when it is exactly full, which avoids a copy, and
     * otherwise a trimmed copy. message is dropped so the writer never touches the returned array,
     * and the writer must not be used afterwards.
     */
    public byte[] build() {
        byte[] buffer = this.message.getBuffer();
        byte[] result = (buffer.length != this.message.size() ? this.message.toByteArray() : buffer);
        this.message = null;
        return result;
    }

    private static byte[] unsignedShortToBytes(short value)
    {
        byte[] arr = new byte[2];
        unsignedShortToBytes(value, arr, 0);
        return arr;
    }

    /**
     * Big-endian, with the high byte at offset; >>> on the widened short sign-extends, and & 0xff
     * keeps only the wanted byte.
     */
    private static void unsignedShortToBytes(short value, byte[] buf, int offset)
    {
        buf[offset+1] = (byte)(value & 0xff);
        buf[offset  ] = (byte)((value >>> 8) & 0xff);
    }

    private static byte[] unsignedIntToBytes(int value)
    {
        byte[] arr = new byte[4];
        unsignedIntToBytes(value, arr, 0);
        return arr;
    }

    /**
     * Each >>>= 8 moves the next higher byte into place, filling from offset+3 down to offset.
     */
    private static void unsignedIntToBytes(int value, byte[] buf, int offset)
    {
        buf[offset+3] = (byte)(value & 0xff);
        buf[offset+2] = (byte)((value >>>= 8) & 0xff);
        buf[offset+1] = (byte)((value >>>= 8) & 0xff);
        buf[offset  ] = (byte)((value >>>= 8) & 0xff);
    }

    private static byte[] unsignedLongToBytes(long value)
    {
        byte[] arr = new byte[8];
        unsignedLongToBytes(value, arr, 0);
        return arr;
    }

    private static void unsignedLongToBytes(long value, byte[] buf, int offset)
    {
        buf[offset+7] = (byte)(value & 0xffL);
        buf[offset+6] = (byte)((value >>>= 8) & 0xffL);
        buf[offset+5] = (byte)((value >>>= 8) & 0xffL);
        buf[offset+4] = (byte)((value >>>= 8) & 0xffL);
        buf[offset+3] = (byte)((value >>>= 8) & 0xffL);
        buf[offset+2] = (byte)((value >>>= 8) & 0xffL);
        buf[offset+1] = (byte)((value >>>= 8) & 0xffL);
        buf[offset  ] = (byte)((value >>>= 8) & 0xffL);
    }

    /**
     * Copies min(remaining, maxWrite) bytes and advances buffer's position by that count; the
     * catch exists only because OutputStream.write(byte[]) declares IOException.
     */
    public void write(ByteBuffer buffer, int maxWrite) {
        byte[] fill = new byte[Math.min(buffer.remaining(), maxWrite)];
        buffer.get(fill);
        try {
            this.message.write(fill);
        } catch (IOException e) {
            ;
        }
    }

    /**
     * Exposes the protected backing array so build can hand it out without copying.
     */
    static class ByteArrayOutputStreamExtended extends ByteArrayOutputStream {

        public ByteArrayOutputStreamExtended(int size) {
            super(size);
        }

        byte[] getBuffer() {
            return this.buf;
        }
    }

    /**
     * Must agree with writeUnsignedIntVar branch for branch; for example, 300 gives 2 and -1 gives
     * 9.
     */
    public static short LengthOfUnsignedIntVar(long value) {
        if (value < 0)
            return 9;
        if (value <= 0x7fL)
            return 1; // 7 bit
        if (value <= 0x3fffL)
            return 2; // 14 bit
        if (value <= 0x1fffffL)
            return 3; // 21 bit
        if (value <= 0xfffffffL)
            return 4; // 28 bit
        if (value <= 0x7ffffffffL)
            return 5; // 35 bit
        if (value <= 0x3ffffffffffL)
            return 6; // 42 bit
        if (value <= 0x1ffffffffffffL)
            return 7; // 49 bit
        if (value <= 0xffffffffffffffL)
            return 8; // 56 bit
        return 9;     // 64 bit
    }
}
