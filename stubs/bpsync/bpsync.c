/*
 * Stand-in for the native library "bpsync": the four JNI natives of
 * com.zenmelin.crypto.TweetNaCl that EncryptedWireConnection calls, done with libsodium.
 * Written from what the Java side expects; the box is libsodium's detached box, whose 16-byte
 * mac is the header sent before the ciphertext.
 */
#include <jni.h>
#include <sodium.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    if (sodium_init() < 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* True when arr is non-null and holds exactly len bytes. */
static int has_length(JNIEnv *env, jbyteArray arr, jsize len) {
    return arr != NULL && (*env)->GetArrayLength(env, arr) == len;
}

/* Fills pk and sk with a fresh curve25519 key pair. */
JNIEXPORT void JNICALL Java_com_zenmelin_crypto_TweetNaCl_crypto_1box_1keypair(
        JNIEnv *env, jclass cls, jbyteArray pk, jbyteArray sk) {
    unsigned char p[crypto_box_PUBLICKEYBYTES], s[crypto_box_SECRETKEYBYTES];
    if (!has_length(env, pk, sizeof p) || !has_length(env, sk, sizeof s))
        return;
    crypto_box_keypair(p, s);
    (*env)->SetByteArrayRegion(env, pk, 0, sizeof p, (jbyte *) p);
    (*env)->SetByteArrayRegion(env, sk, 0, sizeof s, (jbyte *) s);
    sodium_memzero(s, sizeof s);
}

/* Opens a signed message (64-byte signature, then the message); the message, or null. */
JNIEXPORT jbyteArray JNICALL Java_com_zenmelin_crypto_TweetNaCl_crypto_1sign_1open(
        JNIEnv *env, jclass cls, jbyteArray sm, jbyteArray pk) {
    if (sm == NULL || !has_length(env, pk, crypto_sign_PUBLICKEYBYTES))
        return NULL;
    jsize smlen = (*env)->GetArrayLength(env, sm);
    if (smlen < crypto_sign_BYTES)
        return NULL;
    unsigned char key[crypto_sign_PUBLICKEYBYTES];
    unsigned char signedm[smlen], m[smlen];
    unsigned long long mlen = 0;
    (*env)->GetByteArrayRegion(env, pk, 0, sizeof key, (jbyte *) key);
    (*env)->GetByteArrayRegion(env, sm, 0, smlen, (jbyte *) signedm);
    if (crypto_sign_open(m, &mlen, signedm, smlen, key) != 0)
        return NULL;
    jbyteArray result = (*env)->NewByteArray(env, (jsize) mlen);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) mlen, (jbyte *) m);
    return result;
}

/* Checks the arguments shared by the two in-place box calls. */
static int box_args_ok(JNIEnv *env, jbyteArray buf, jint off, jint len, jbyteArray n, jbyteArray pk, jbyteArray sk) {
    return buf != NULL && off >= 0 && len >= 0 && off <= (*env)->GetArrayLength(env, buf) - len
        && has_length(env, n, crypto_box_NONCEBYTES)
        && has_length(env, pk, crypto_box_PUBLICKEYBYTES)
        && has_length(env, sk, crypto_box_SECRETKEYBYTES);
}

static void get_keys(JNIEnv *env, jbyteArray n, jbyteArray pk, jbyteArray sk,
                     unsigned char *nonce, unsigned char *p, unsigned char *s) {
    (*env)->GetByteArrayRegion(env, n, 0, crypto_box_NONCEBYTES, (jbyte *) nonce);
    (*env)->GetByteArrayRegion(env, pk, 0, crypto_box_PUBLICKEYBYTES, (jbyte *) p);
    (*env)->GetByteArrayRegion(env, sk, 0, crypto_box_SECRETKEYBYTES, (jbyte *) s);
}

/* Encrypts m[off, off+len) in place; returns the 16-byte mac to send before it, or null. */
JNIEXPORT jbyteArray JNICALL Java_com_zenmelin_crypto_TweetNaCl_crypto_1box_1inplace(
        JNIEnv *env, jclass cls, jbyteArray m, jint off, jint len, jbyteArray n, jbyteArray pk, jbyteArray sk) {
    if (!box_args_ok(env, m, off, len, n, pk, sk))
        return NULL;
    unsigned char nonce[crypto_box_NONCEBYTES], p[crypto_box_PUBLICKEYBYTES], s[crypto_box_SECRETKEYBYTES];
    unsigned char mac[crypto_box_MACBYTES];
    get_keys(env, n, pk, sk, nonce, p, s);
    jbyte *data = (*env)->GetByteArrayElements(env, m, NULL);
    if (data == NULL)
        return NULL;
    unsigned char *text = (unsigned char *) data + off;
    int rc = crypto_box_detached(text, mac, text, (unsigned long long) len, nonce, p, s);
    sodium_memzero(s, sizeof s);
    (*env)->ReleaseByteArrayElements(env, m, data, rc == 0 ? 0 : JNI_ABORT);
    if (rc != 0)
        return NULL;
    jbyteArray result = (*env)->NewByteArray(env, sizeof mac);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, sizeof mac, (jbyte *) mac);
    return result;
}

/*
 * Opens c[off, off+len) = mac(16) + ciphertext in place; returns the offset of the plaintext
 * relative to off (16), or -1 when the frame is too short or does not verify.
 */
JNIEXPORT jint JNICALL Java_com_zenmelin_crypto_TweetNaCl_crypto_1box_1open_1inplace(
        JNIEnv *env, jclass cls, jbyteArray c, jint off, jint len, jbyteArray n, jbyteArray pk, jbyteArray sk) {
    if (!box_args_ok(env, c, off, len, n, pk, sk) || len < crypto_box_MACBYTES)
        return -1;
    unsigned char nonce[crypto_box_NONCEBYTES], p[crypto_box_PUBLICKEYBYTES], s[crypto_box_SECRETKEYBYTES];
    get_keys(env, n, pk, sk, nonce, p, s);
    jbyte *data = (*env)->GetByteArrayElements(env, c, NULL);
    if (data == NULL)
        return -1;
    unsigned char *frame = (unsigned char *) data + off;
    unsigned char *text = frame + crypto_box_MACBYTES;
    int rc = crypto_box_open_detached(text, text, frame, (unsigned long long) (len - crypto_box_MACBYTES), nonce, p, s);
    sodium_memzero(s, sizeof s);
    (*env)->ReleaseByteArrayElements(env, c, data, rc == 0 ? 0 : JNI_ABORT);
    return rc == 0 ? crypto_box_MACBYTES : -1;
}
