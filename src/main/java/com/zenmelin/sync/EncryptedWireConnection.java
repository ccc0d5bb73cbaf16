/*
 * Wraps a nonblocking socket channel in an encrypted, framed stream built on TweetNaCl boxes. The
 * first read() or write() calls reset(), which makes a fresh key pair and queues a handshake
 * carrying the hostname and the new public key. read() then waits for a 96-byte signed message
 * from the peer and opens it with publicSignKey to get the peer's box key. Only after that does it
 * decrypt length-prefixed frames. write() gathers plaintext in sendBuffer, seals it into one frame
 * when the buffer fills or flush() is called, and keeps a partly sent frame in currentSendBuffer
 * for the next call.
 */
package com.zenmelin.sync;

import android.util.Log;

import com.zenmelin.crypto.TweetNaCl;
import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

public class EncryptedWireConnection {
    private static final boolean DEBUG = false;
    private static final String TAG = "EncryptedConnection";
    /**
     * Set by flush() and cleared once a frame is sealed; while it is true, a partly filled
     * sendBuffer is sealed instead of waiting until it is full.
     */
    boolean flush = false;
    /// Connection handling
    String hostname;
    /**
     * Verifies the peer's signed handshake message in read().
     */
    byte[] publicSignKey;
    /**
     * Starts true, so the first read() or write() runs reset(), and reset() clears it.
     */
    boolean shouldReset = true;
    /**
     * A whole incoming frame, length prefix included, has to fit in this buffer before it can be
     * decrypted.
     */
    static final int RECEIVE_BUFFER = 65536;
    static final int SEND_BUFFER = 8192;
    private boolean handshakeComplete;
    byte[] publicKeyOther;
    byte[] secretKey;
    ByteBuffer receiveBuffer;
    /**
     * Plaintext of the current frame, held as a view into receiveBuffer's own array; null when no
     * decrypted bytes are pending.
     */
    ByteBuffer decryptedReceiveBuffer;
    byte[] receiveNonce;
    ByteBuffer sendBuffer;
    ByteBuffer currentSendBuffer;
    byte[] sendNonce;

    EncryptedWireConnection(String hostname, byte[] publicSignKey) {
        this.hostname = hostname;
        this.publicSignKey = publicSignKey;
    }

    /**
     * Drops the buffers, the nonces and both keys; it does not touch the socket or shouldReset.
     */
    void close() {
        receiveBuffer = null;
        decryptedReceiveBuffer = null;
        receiveNonce = null;
        sendBuffer = null;
        currentSendBuffer = null;
        sendNonce = null;

        publicKeyOther = null;
        secretKey = null;
    }

    /**
     * Gives two lowercase hex digits per byte, so {0x0a, (byte)0xff} becomes "0aff"; the mask
     * keeps negative bytes from sign-extending.
     */
    public static String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (byte ab : b) {
            int h1 = ab & 0xff;
            if (h1 < 16)
                sb.append("0");
            sb.append(Integer.toHexString(h1));
        }
        return sb.toString();
    }

    void reset() {
        receiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER);
        receiveNonce = new byte[TweetNaCl.BOX_NONCEBYTES];
        // Decrementing the all-zero nonce turns every byte into 0xff, so incoming frames count
        // down from there while sendNonce starts at zero and counts up.
        decreaseNonce(receiveNonce);
        sendBuffer = ByteBuffer.allocate(SEND_BUFFER);
        sendNonce = new byte[TweetNaCl.BOX_NONCEBYTES];
        handshakeComplete = false;

        this.publicKeyOther = null;

        byte[] publicKey = new byte[TweetNaCl.BOX_PUBLICKEYBYTES];
        this.secretKey = new byte[TweetNaCl.BOX_SECRETKEYBYTES];

        TweetNaCl.crypto_box_keypair(publicKey, secretKey);

        byte hname[] = hostname.getBytes();
        RawWriter wrtr = new RawWriter(4+RawWriter.LengthOfString(hname)+TweetNaCl.BOX_PUBLICKEYBYTES);
        // The handshake is a zero uint32, the hostname string, then the raw public key; it sits in
        // currentSendBuffer and goes out on the next write().
        wrtr.writeUnsignedInt32(0);
        wrtr.writeString(hname);
        wrtr.write(publicKey, TweetNaCl.BOX_PUBLICKEYBYTES);

        currentSendBuffer = ByteBuffer.wrap(wrtr.build());

        shouldReset = false;
    }

    /**
     * Returns the plaintext bytes placed in outputBuffer, or -1 at end of stream. On a bad
     * signature or a failed decryption the channel is closed and 0 is returned.
     */
    public int read(SocketChannel channel, ByteBuffer outputBuffer)
            throws IOException {
        if (shouldReset)
            reset();

        int received = 0;

        if (!handshakeComplete) {
            /// Forms handshake

            received = 0;
            int numReceived = 0;

            // Reads until the socket has nothing more to give or the buffer is full; end of stream
            // returns -1 at once.
            do {
                numReceived = channel.read(receiveBuffer);
                if (numReceived < 0) {
                    return -1;
                }
            } while (numReceived > 0 && receiveBuffer.remaining() > 0);

            ((Buffer) receiveBuffer).flip();

            // With fewer than 96 bytes nothing is consumed, and the next call tries again.
            if (receiveBuffer.remaining() >= 96) {
                RawReader received_data = new RawReader(receiveBuffer.array(), receiveBuffer.arrayOffset() + receiveBuffer.position(), receiveBuffer.limit());

                byte[] signed_message = received_data.readBytes(96);

                if (received_data.isValid()) {
                    // The opened message is the peer's box public key; null means the signature
                    // did not verify against publicSignKey.
                    publicKeyOther = TweetNaCl.crypto_sign_open(signed_message, publicSignKey);

                    if (publicKeyOther == null) {
                        channel.close();
                        return 0;
                    }

                    handshakeComplete = true;

                    // Move out unused data
                    ((Buffer) receiveBuffer).position(received_data.length() - received_data.remaining());
                }
            }

            // Before the handshake completes, the buffer stays in write mode for the next channel
            // read; after it completes, it is flipped to the read mode the frame loop expects.
            receiveBuffer.compact();

            if (handshakeComplete) {
                ((Buffer) receiveBuffer).flip();
            }
        }

        if (handshakeComplete) {

            while (outputBuffer.remaining() > 0) {
                if (decryptedReceiveBuffer == null) {
                    RawReader r = new RawReader(receiveBuffer.array(), receiveBuffer.arrayOffset() + receiveBuffer.position(), receiveBuffer.arrayOffset() + receiveBuffer.limit());

                    int len = (int) r.readUnsignedInteger();

                    // A frame is opened only once all len bytes are buffered; a zero length or a
                    // short buffer falls through to reading more.
                    if (r.isValid() && len > 0 && r.remaining() >= len) {
                        final byte[] buf    = r.array();
                        final int pos       = r.position();

                        // Decrypts in place and returns the plaintext's offset inside the frame,
                        // so the plaintext is the last len minus that many bytes; a negative
                        // result means authentication failed.
                        int decrypted = TweetNaCl.crypto_box_open_inplace(buf, pos, len, receiveNonce, publicKeyOther, secretKey);

                        if (decrypted < 0) {
                            channel.close();
                            return 0;
                        }

                        decryptedReceiveBuffer = ByteBuffer.wrap(r.array(), r.position()+decrypted, len-decrypted);

                        // The receive nonce steps once per frame, matching the sender's one step
                        // per sealed frame.
                        decreaseNonce(receiveNonce);

                        r.skipBytes(len);

                        ((Buffer) receiveBuffer).position(receiveBuffer.limit() - r.remaining());
                    }
                }

                if (decryptedReceiveBuffer == null) {
                    // Compacting is only done when decryptedReceiveBuffer is null, because pending
                    // plaintext lives in this same array and would be shifted under it.
                    receiveBuffer.compact();
                    int numReceived = channel.read(receiveBuffer);
                    ((Buffer) receiveBuffer).flip();

                    if (numReceived < 0) {
                        return -1;
                    }

                    if (numReceived == 0) {
                        return received;
                    }

                }

                if (decryptedReceiveBuffer != null) {
                    if (decryptedReceiveBuffer.remaining() > 0) {
                        int transfer = Math.min(outputBuffer.remaining(), decryptedReceiveBuffer.remaining());

                        outputBuffer.put(decryptedReceiveBuffer.array(), decryptedReceiveBuffer.arrayOffset() + decryptedReceiveBuffer.position(), transfer);

                        received += transfer;

                        ((Buffer) decryptedReceiveBuffer).position(decryptedReceiveBuffer.position() + transfer);
                    }

                    if (decryptedReceiveBuffer.remaining() <= 0) {
                        decryptedReceiveBuffer = null;
                    }
                }
            }
        }

        return received;
    }

    public WritableByteChannel writableChannel(SocketChannel channel) {
        return new WritableChannel(channel);
    }

    /**
     * Seals the partly filled sendBuffer and tries to send it; before the handshake completes,
     * flush simply stays set for a later write.
     */
    public void flush(SocketChannel channel) throws IOException {
        flush = true;
        write(channel, null);
    }

    public int write(SocketChannel channel, ByteBuffer inputBuffer) throws IOException {
        if (shouldReset)
            reset();

        int sent = 0;

        while (inputBuffer != null && inputBuffer.remaining() > 0 || (flush && sendBuffer.position() > 0) || (currentSendBuffer != null && currentSendBuffer.remaining() > 0)) {
            // Plaintext is taken only after the handshake and only when no earlier frame is
            // pending, so at most one encoded frame is queued at a time.
            if (handshakeComplete && ((inputBuffer != null && inputBuffer.remaining() > 0) || (flush && sendBuffer.position() > 0)) && (currentSendBuffer == null || currentSendBuffer.remaining() == 0)) {
                if (inputBuffer != null) {
                    int transfer = Math.min(sendBuffer.remaining(), inputBuffer.remaining());

                    sendBuffer.put(inputBuffer.array(), inputBuffer.arrayOffset() + inputBuffer.position(), transfer);

                    ((Buffer) inputBuffer).position(inputBuffer.position() + transfer);

                    // Counts plaintext bytes accepted from inputBuffer, not bytes put on the wire,
                    // and stays 0 until the handshake completes.
                    sent += transfer;
                }

                if (sendBuffer.remaining() == 0 || flush) {
                    byte[] encrypted = TweetNaCl.crypto_box_inplace(sendBuffer.array(), sendBuffer.arrayOffset(), sendBuffer.position(), sendNonce, publicKeyOther, secretKey);

                    if (encrypted == null) {
                        Log.w(TAG, "crypto_box returned null, closing");
                        Log.w(TAG, "crypto_box(" + sendBuffer.arrayOffset() + "," + sendBuffer.position() + ", " + sendNonce.length + " , " + publicKeyOther.length + " ," + secretKey.length + ")");
                        channel.close();
                        return 0;
                    }

                    // The frame is a uint32 length, then the array returned by crypto_box_inplace,
                    // then the encrypted sendBuffer bytes; the length covers both parts, which is
                    // the len that read() parses.
                    RawWriter wrtr =
                    RawWriter.Builder(4+encrypted.length+sendBuffer.position())
                            .writeUnsignedInt32(encrypted.length+sendBuffer.position())
                            .write(encrypted, encrypted.length)
                            .write(sendBuffer.array(), sendBuffer.arrayOffset(), sendBuffer.position());

                    currentSendBuffer = ByteBuffer.wrap(wrtr.build());

                    increaseNonce(sendNonce);

                    ((Buffer) sendBuffer).clear();

                    flush = false;
                }
            }

            if (currentSendBuffer == null)
                break;

            channel.write(currentSendBuffer);

            // A nonblocking socket took only part of the frame, so the rest is kept for the next
            // call.
            if (currentSendBuffer.remaining() > 0)
                break;

            currentSendBuffer = null;
        }

        return sent;
    }

    /**
     * Little-endian increment with carry: {0xff, 0x00} becomes {0x00, 0x01}.
     */
    static void increaseNonce(byte[] nonce) {
        for (int i = 0; i < nonce.length; ++i)
            if (++nonce[i] != 0)
                break;
    }

    /**
     * Little-endian decrement with borrow: {0x00, 0x01} becomes {0xff, 0x00}, and all zeros
     * becomes all 0xff.
     */
    static void decreaseNonce(byte[] nonce) {
        for (int i = 0; i < nonce.length; ++i)
            if (nonce[i]-- != 0)
                break;
    }

    /**
     * Exposes write() as a WritableByteChannel so callers can stream plaintext through the
     * encryption; its close() closes the underlying socket.
     */
    public class WritableChannel implements  WritableByteChannel {
        SocketChannel channel;

        public WritableChannel(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            return EncryptedWireConnection.this.write(channel, src);
        }

        @Override
        public boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
