/*
 * Stand-in for the app's sync server: the server side of the encrypted layer as the client's
 * EncryptedWireConnection speaks it. The client's hello (u32 0, u32 length + host name, its box
 * key) is answered with the Ed25519 signature of a fresh box key followed by that key (NaCl's
 * signed-message form); then both sides send frames of u32 length + 16-byte mac + ciphertext.
 * Nonces are 24-byte little-endian counters: client frames count up from zero, server frames
 * count down from all 0xFF. The box itself comes from the bpsync natives (TweetNaCl).
 */
package com.zenmelin.syncserver;

import com.zenmelin.crypto.TweetNaCl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;

final class SecureLayer {
    /** Largest plaintext per frame sent (the client accepts frames up to 65532 bytes). */
    static final int FRAME = 8192;
    static final int MAC = 16;

    /** The server's Ed25519 signing key, read from the "private <hex seed>" line of a key file. */
    static final class Key {
        final PrivateKey privateKey;

        private Key(PrivateKey privateKey) {
            this.privateKey = privateKey;
        }

        static Key read(File file) throws IOException {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equals("private")) {
                    try {
                        return new Key(KeyFactory.getInstance("Ed25519").generatePrivate(
                                new EdECPrivateKeySpec(NamedParameterSpec.ED25519, unhex(parts[1]))));
                    } catch (GeneralSecurityException e) {
                        throw new IOException("bad key in " + file, e);
                    }
                }
            }
            throw new IOException("no private key in " + file);
        }
    }

    private final byte[] clientKey, secretKey;
    private final byte[] receiveNonce = new byte[24];
    private final byte[] sendNonce = new byte[24];

    private SecureLayer(byte[] clientKey, byte[] secretKey) {
        this.clientKey = clientKey;
        this.secretKey = secretKey;
        Arrays.fill(sendNonce, (byte) 0xff);
    }

    /** Sends the signed box key and reads the client's hello. */
    static SecureLayer handshake(Key key, InputStream in, OutputStream out) throws IOException {
        byte[] publicKey = new byte[32], secretKey = new byte[32];
        TweetNaCl.crypto_box_keypair(publicKey, secretKey);
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(key.privateKey);
            signature.update(publicKey);
            out.write(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        out.write(publicKey);
        out.flush();
        DataInputStream hello = new DataInputStream(in);
        int zero = hello.readInt();
        int length = hello.readInt();
        if (zero != 0 || length < 0 || length > 1024)
            throw new IOException("not an encrypted hello");
        hello.readFully(new byte[length]);
        byte[] clientKey = new byte[32];
        hello.readFully(clientKey);
        return new SecureLayer(clientKey, secretKey);
    }

    /** The plaintext of the frames that follow on raw. */
    InputStream input(InputStream raw) {
        final DataInputStream frames = new DataInputStream(raw);
        return new InputStream() {
            byte[] frame = new byte[0];
            int pos, end;

            private boolean fill() throws IOException {
                while (pos == end) {
                    int length;
                    try {
                        length = frames.readInt();
                    } catch (IOException e) {
                        return false;
                    }
                    if (length < MAC || length > 65532) throw new IOException("bad frame length " + length);
                    frame = new byte[length];
                    frames.readFully(frame);
                    int offset = TweetNaCl.crypto_box_open_inplace(frame, 0, length, receiveNonce, clientKey, secretKey);
                    if (offset < 0) throw new IOException("frame does not open");
                    increase(receiveNonce);
                    pos = offset;
                    end = length;
                }
                return true;
            }

            @Override
            public int read() throws IOException {
                return fill() ? frame[pos++] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                if (!fill()) return -1;
                int n = Math.min(len, end - pos);
                System.arraycopy(frame, pos, b, off, n);
                pos += n;
                return n;
            }
        };
    }

    /** Boxes data into frames of at most FRAME plaintext bytes and writes them to out. */
    void write(OutputStream out, byte[] data) throws IOException {
        DataOutputStream frames = new DataOutputStream(out);
        for (int off = 0; off < data.length; off += FRAME) {
            byte[] text = Arrays.copyOfRange(data, off, Math.min(data.length, off + FRAME));
            byte[] mac = TweetNaCl.crypto_box_inplace(text, 0, text.length, sendNonce, clientKey, secretKey);
            if (mac == null) throw new IOException("box failed");
            decrease(sendNonce);
            frames.writeInt(mac.length + text.length);
            frames.write(mac);
            frames.write(text);
        }
    }

    static void increase(byte[] nonce) {
        for (int i = 0; i < nonce.length; ++i)
            if (++nonce[i] != 0) break;
    }

    static void decrease(byte[] nonce) {
        for (int i = 0; i < nonce.length; ++i)
            if (nonce[i]-- != 0) break;
    }

    static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
