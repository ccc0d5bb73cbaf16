/*
 * Java entry points for native box, box-open, sign-open and key-pair routines, implemented in a
 * native library loaded when the class initializes. The constants give the expected lengths:
 * 32-byte public and secret keys, a 24-byte nonce and a 64-byte signature. The two non-native
 * overloads pass the whole input array as offset 0 and its full length.
 */
package com.zenmelin.crypto;

public class TweetNaCl {

    public static final int BOX_PUBLICKEYBYTES = 32;
    public static final int BOX_SECRETKEYBYTES = 32;
    public static final int BOX_NONCEBYTES = 24;
    public static final int SIGN_BYTES = 64;

    public static byte[] crypto_box(byte[] m, byte[] n, byte[] pk, byte[] sk) {
        // m must be non-null, since m.length is read before the native call.
        return crypto_box(m, 0,  m.length, n, pk, sk);
    }

    public static byte[] crypto_box_open(byte[] c, byte[] n, byte[] pk, byte[] sk) {
        return crypto_box_open(c, 0, c.length, n, pk, sk);
    }

    public static native byte[] crypto_box(byte[] m, int off, int len, byte[] n, byte[] pk, byte[] sk);

    public static native byte[] crypto_box_open(byte[] c, int off, int len, byte[] n, byte[] pk, byte[] sk);

    public static native byte[] crypto_sign_open(byte[] sm, byte[] pk);

    public static native void crypto_box_keypair(byte[] pk, byte[] sk);
    public static native byte[] crypto_box_inplace(byte[] m, int off, int len, byte[] n, byte[] pk, byte[] sk);
    public static native int crypto_box_open_inplace(byte[] c, int off, int len, byte[] n, byte[] pk, byte[] sk);

    static {
        // Runs once, on class initialization, before any native method can be called.
        System.loadLibrary("bpsync");
    }
}
