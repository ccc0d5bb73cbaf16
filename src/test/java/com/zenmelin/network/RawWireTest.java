/*
 * Round-trips values through RawWriter and RawReader, reading them back in the same order the
 * writes were chained. It checks that a read past the end of a buffer or of a bounded window
 * leaves isValid() false. The varint test walks each 7-bit length step and holds the encoder's
 * output length to LengthOfUnsignedIntVar.
 */
package com.zenmelin.network;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

public class RawWireTest {

    @Test
    public void writerToReaderRoundTrip() {
        RawWriter w = new RawWriter(8);
        w.writeString("name".getBytes()).writeVarString("v".getBytes()).writeVarString(null)
                .writeUnsignedInt32(-2).writeUnsignedInt32(7).writeBytes(new byte[]{1, 2, 3});
        // An array of sub-messages, as a venue's stock payload is laid out.
        w.writeUnsignedInt32(2);
        for (int id : new int[]{42, 43})
            w.writeUnsignedInt32(12).writeUnsignedInt32(id).writeUnsignedInt32(1).writeUnsignedInt32(0);
        RawReader r = new RawReader(w.build());
        assertEquals("name", r.readString());
        assertEquals("v", r.readVarString());
        // A null var-string is written so that it reads back as the empty string.
        assertEquals("", r.readVarString());
        assertEquals(-2, r.readInteger());
        assertEquals(7L, r.readUnsignedInteger());
        assertArrayEquals(new byte[]{1, 2, 3}, r.readBytes());
        // Each element is a 12-byte length-prefixed sub-message of three 32-bit values. The reader
        // takes the id, skips the other 8 bytes and yields null if any byte is left over, so a
        // size mismatch shows up as a wrong list.
        ArrayList<Integer> ids = r.readArray(new RawReader.ObjectReader<Integer>() {
            @Override
            public Integer readObject(RawReader e) {
                RawReader sub = e.readReader();
                int id = sub.readInteger();
                sub.skipBytes(8);
                return sub.remaining() == 0 ? id : null;
            }
        });
        assertEquals(Arrays.asList(42, 43), ids);
        assertTrue(r.isValid());
        assertEquals(0, r.remaining());

        // Truncated: a string longer than what is left, and a varint cut inside its body.
        byte[] msg = new RawWriter().writeVarString("hello".getBytes()).build();
        // The window stops one byte short, so the string body is incomplete and readVarString
        // returns null.
        r = new RawReader(msg, 0, msg.length - 1);
        assertNull(r.readVarString());
        assertFalse(r.isValid());
        w = new RawWriter();
        w.writeUnsignedIntVar(0x1fffffL);
        // 0x1fffff needs 21 bits, which the loop below shows take three bytes, so a two-byte
        // window ends inside the varint.
        r = new RawReader(w.build(), 0, 2);
        r.readUnsignedIntVar();
        assertFalse(r.isValid());
    }

    @Test
    public void varintAtEveryLengthBoundary() {
        for (int bits = 7; bits <= 56; bits += 7) {
            for (long v : new long[]{(1L << bits) - 1, 1L << bits}) {
                RawWriter w = new RawWriter();
                w.writeUnsignedIntVar(v);
                byte[] b = w.build();
                // 2^bits − 1 fills exactly bits/7 bytes and 2^bits needs one more. For bits 7 that
                // is 127 in one byte and 128 in two; for bits 56, 2^56 takes nine.
                assertEquals("length of " + v, v >>> bits == 0 ? bits / 7 : bits / 7 + 1, b.length);
                assertEquals(RawWriter.LengthOfUnsignedIntVar(v), b.length);
                if (b.length < 9) {
                    RawReader r = new RawReader(b);
                    assertEquals(v, r.readUnsignedIntVar());
                    assertTrue(r.isValid());
                    assertEquals(0, r.remaining());
                }
            }
        }
        RawWriter w = new RawWriter();
        w.writeUnsignedIntVar(300);
        assertArrayEquals(new byte[]{(byte) 0x81, 0x2c}, w.build());
        w = new RawWriter();
        w.writeUnsignedIntVar(-1);
        byte[] b = w.build();
        assertEquals(9, RawWriter.LengthOfUnsignedIntVar(-1));
        assertEquals(9, b.length);
        assertEquals((byte) 0xff, b[0]);
        // 200 is above 127, so its length prefix takes two bytes: 2 + 200 = 202.
        assertEquals(202, RawWriter.LengthOfVarString(new byte[200]));
        assertEquals(202, new RawWriter().writeVarString(new byte[200]).size());
    }

    @Test
    public void truncatedMessagesMarkTheReaderInvalid() {
        // An empty message and a two-byte varint cut after its first byte.
        RawReader r = new RawReader(new byte[0]);
        assertEquals(0, r.readUnsignedIntVar());
        assertFalse(r.isValid());
        r = new RawReader(new byte[]{(byte) 0x81});
        r.readUnsignedIntVar();
        assertFalse(r.isValid());
        // A sub-message whose length says 100 bytes where 4 are left.
        r = new RawReader(new RawWriter().writeUnsignedInt32(100).writeUnsignedInt32(42).build());
        // The sub-reader is bounded by the declared 100 bytes with only 4 present. Reading from it
        // gives 0, and both it and its parent are left invalid.
        RawReader sub = r.readReader();
        assertEquals(0, sub.readInteger());
        assertFalse(sub.isValid());
        assertFalse(r.isValid());
    }
}
