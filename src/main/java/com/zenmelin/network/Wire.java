package com.zenmelin.network;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Big-endian helpers and splitting of varint-length-framed messages.
 */
public class Wire {

    final static int SIZE_LENGTH = 4;

    /*
       STATIC HELPERS
    */

    public static final int toInt(byte[] bytes, int off) {
        int r = 0;
        r = (r << 8) | (bytes[off + 0] & 0xFF);
        r = (r << 8) | (bytes[off + 1] & 0xFF);
        r = (r << 8) | (bytes[off + 2] & 0xFF);
        r = (r << 8) | (bytes[off + 3] & 0xFF);
        return r;
    }

    /**
     * Returned as a short, so values from 0x8000 up come back negative; mask with 0xffff for the
     * unsigned value.
     */
    public static final short unsignedShort(byte bytes[], int offset) {
        short result = 0;
        result = (short)((result << 8) | (bytes[offset+0] & 0xFF));
        result = (short)((result << 8) | (bytes[offset+1] & 0xFF));
        return result;
    }

    public static final int unsignedInt(byte[] bytes, int off) {
        int r = 0;
        r = (r << 8) | (bytes[off + 0] & 0xFF);
        r = (r << 8) | (bytes[off + 1] & 0xFF);
        r = (r << 8) | (bytes[off + 2] & 0xFF);
        r = (r << 8) | (bytes[off + 3] & 0xFF);
        return r;
    }


    public static String byteArrayToHex(byte[] a, int offset, int length) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        int max = offset+length;
        // Stops at the array end even if offset + length goes past it.
        for(int i = offset; i < a.length && i < max; i++)
            sb.append(String.format("%02x", a[i] & 0xff));
        return sb.toString();
    }

    public static interface MessageCallback<E> {
        public void gotMessage(RawReader bytes, E extra);
    }

    /** Read length-prefixed messages from a byte buffer.
     *
     * @param received bytes received serialized in framed format
     * @param maxMessageContent maximum accepted message size. longer messages raise an IllegalArgumentException.
     * @param onMessage callback to invoke when a message was read correctly.
     * @return how many bytes total we would like to have, if all data was available. if bigger than what is remaining, call me again with more data.
     */
    public static <E> int divide(ByteBuffer received, final int maxMessageContent, MessageCallback<E> onMessage, E extra) {
        RawReader reader = new RawReader();

        while (received.remaining() > 0) {
            // Uses the backing array directly, so received must be array-backed.
            RawReader messageReader = new RawReader(received.array(), received.arrayOffset() + received.position(), received.arrayOffset() + received.position() + received.remaining());
            messageReader.peekByte();
            int lengthOfLength = messageReader.lengthOfNextUnsignedIntVar();
            // Prefix incomplete: returns the total bytes needed from the current position, which
            // has not moved.
            if (received.remaining() < lengthOfLength) {
                return lengthOfLength;
            }
            // A prefix above the int range can wrap to a negative number; the check below rejects
            // it.
            int messageLength = (int) messageReader.readUnsignedIntVar();
            int messageFullLength = messageLength + lengthOfLength;

            if (messageLength < 0 || messageLength > maxMessageContent)
                throw new IllegalArgumentException(
                        "next message too long: "+messageLength+" > "+maxMessageContent+
                                " (available "+ (received.remaining()-lengthOfLength) +"; "+
                                byteArrayToHex(received.array(), received.arrayOffset() + received.position(), lengthOfLength)+")");
            // The position is advanced only after the whole message is present, so a retry starts
            // again at its prefix.
            if (received.remaining() < messageFullLength) {
                return messageFullLength;
            }


            ((Buffer) received).position(received.position() + lengthOfLength);

            // A zero-length message consumes only its prefix and does not invoke the callback.
            if (messageLength > 0) {
                // The same reader object is passed for every message, so callbacks should not keep
                // it after returning.
                reader.set(received.array(), received.arrayOffset() + received.position(), received.arrayOffset() + received.position() + messageLength);
                onMessage.gotMessage(reader, extra);

                ((Buffer) received).position(received.position() + messageLength);
            }
        }

        // Everything was consumed.
        return 1; // smallest length you need to have to move forward
    }

    static int unsignedByte(byte value) {
        return value & 0xFF;
    }
}
