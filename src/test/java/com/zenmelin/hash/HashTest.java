/*
 * Compares the 32-bit hash with seed 0 against fixed expected values, and requires a null array to
 * hash exactly like an empty one.
 */
package com.zenmelin.hash;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HashTest {

    @Test
    public void xxhash32MatchesReferenceVectors() {
        assertEquals(0x02cc5d05, Hash.xxhash32(new byte[0], 0));
        assertEquals(0x32d153ff, Hash.xxhash32("abc".getBytes(), 0));
        assertEquals(0x02cc5d05, Hash.xxhash32(null, 0));
    }
}
