package com.zenmelin.hash;

import net.jpountz.xxhash.XXHashFactory;

/**
 * Hashes used by sync to compare entries with the server.
 */
public class Hash {
    private static final byte[] EMPTY = new byte[0];

    /**
     * Standard XXH32. A null payload hashes like an empty one.
     */
    public static int xxhash32(byte[] data, int seed) {
        if (data == null)
            data = EMPTY;
        return XXHashFactory.safeInstance().hash32().hash(data, 0, data.length, seed);
    }
}
