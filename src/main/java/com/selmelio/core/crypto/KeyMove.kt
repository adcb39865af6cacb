/*
 * Moves keys between devices as text strings: request() publishes a receiver's 32-byte public key
 * behind PREFIX, seal() encrypts to that key, and open() reverses the seal, with decode() checking
 * both kinds of text. A sealed string carries the 32-byte ephemeral public key, the 12-byte nonce,
 * then the GCM ciphertext and its 16-byte tag, all in one base64url body. payload() and bundle()
 * build the JSON content and shrink it to fit, and the receiver recovers it with open() followed
 * by Payload.decode().
 */
package com.selmelio.core.crypto

import com.google.crypto.tink.subtle.Hkdf
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Seals an identity key and couple keys for transfer to another device.
 *
 * One-shot sealed box: a shared secret with an ephemeral key, HKDF-SHA256 (info `"selmelio key move v1"`),
 * then AES-GCM with AAD `"selmelio/move"`.
 *
 * The payload holds at most [MAX_KEYS] couple keys. When the sealed text does not fit [QR_CAPACITY]
 * bytes, [bundle] drops keys from the end of the list until it does.
 */
public object KeyMove {
    public const val PREFIX: String = "selmelio-move:1:"
    public const val MAX_KEYS: Int = 30
    public const val QR_CAPACITY: Int = 2953

    private val INFO: ByteArray = "selmelio key move v1".toByteArray()
    private val AAD: ByteArray = "selmelio/move".toByteArray()
    private val JSON: Json = Json

    @Serializable
    public class Payload(
        public val identity: String,
        public val keys: List<String>,
        public val verified: Map<String, String>,
    ) {
        /**
         * Sorting verified makes equal content give identical JSON bytes whatever the map's
         * iteration order, which matches equals comparing by value.
         */
        public fun encoded(): ByteArray =
            JSON.encodeToString(serializer(), Payload(identity, keys, verified.toSortedMap())).encodeToByteArray()

        override fun equals(other: Any?): Boolean =
            other is Payload && identity == other.identity && keys == other.keys && verified == other.verified

        override fun hashCode(): Int = (identity.hashCode() * 31 + keys.hashCode()) * 31 + verified.hashCode()

        // Keeps key material out of logs.
        override fun toString(): String = "Payload"

        public companion object {
            /**
             * SerializationException extends IllegalArgumentException, so malformed or mismatched
             * JSON gives null instead of throwing.
             */
            public fun decode(bytes: ByteArray): Payload? = try {
                JSON.decodeFromString(serializer(), bytes.decodeToString())
            } catch (exception: IllegalArgumentException) {
                null
            }
        }
    }

    public fun request(publicKey: ByteArray): String = PREFIX + publicKey.base64Url()

    public fun parseRequest(text: String): ByteArray? {
        val bytes = decode(text) ?: return null
        // Only a 32-byte key is accepted, the same length seal() demands of receiverPublic.
        return bytes.takeIf { it.size == 32 }
    }

    private fun decode(text: String): ByteArray? {
        if (!text.startsWith(PREFIX)) return null
        val value = text.substring(PREFIX.length)
        if (value.isEmpty()) return null
        // Allows only the URL-safe alphabet with no '=' padding, so any other character is
        // rejected before decoding.
        if (value.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }) return null
        val bytes = value.base64UrlBytes() ?: return null
        // Re-encoding and comparing rejects non-canonical text, such as a last character whose
        // unused low bits are set, so each byte string has exactly one accepted form.
        return bytes.takeIf { it.base64Url() == value }
    }

    internal fun sharedSecret(
        private: IdentityKey,
        public: ByteArray,
    ): ByteArray = CoupleKey.sharedSecret(private, public)

    /**
     * The salt is the receiver key followed by the sender key (64 bytes). open() passes
     * receiverPrivate.publicKey first, so both sides derive the same 32-byte AES key.
     */
    internal fun key(
        shared: ByteArray,
        receiverPublic: ByteArray,
        senderPublic: ByteArray,
    ): ByteArray = Hkdf.computeHkdf("HMACSHA256", shared, receiverPublic + senderPublic, INFO, 32)

    public fun seal(
        payload: ByteArray,
        receiverPublic: ByteArray,
        ephemeral: IdentityKey = IdentityKey(),
        nonce: ByteArray? = null,
    ): String {
        if (receiverPublic.size != 32) throw SealError.Malformed
        val senderPublic = ephemeral.publicKey
        val key = key(sharedSecret(ephemeral, receiverPublic), receiverPublic, senderPublic)
        // Without a supplied nonce each call draws a fresh random one. A supplied nonce of any
        // other length fails the next line with IllegalArgumentException.
        val usedNonce = nonce ?: ByteArray(12).also { SecureRandom().nextBytes(it) }
        require(usedNonce.size == 12) { "nonce must be 12 bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, usedNonce))
        cipher.updateAAD(AAD)
        // The layout is senderPublic (32) + nonce (12) + ciphertext with tag (payload size + 16).
        return PREFIX + (senderPublic + usedNonce + cipher.doFinal(payload)).base64Url()
    }

    public fun open(
        bundle: String,
        receiverPrivate: IdentityKey,
    ): ByteArray {
        val bytes = decode(bundle) ?: throw SealError.Malformed
        // 60 is 32 + 12 + 16, the length of a sealed empty payload. Anything shorter cannot hold a
        // key, a nonce and a tag.
        if (bytes.size < 60) throw SealError.Malformed
        val senderPublic = bytes.copyOfRange(0, 32)
        val key = key(sharedSecret(receiverPrivate, senderPublic), receiverPrivate.publicKey, senderPublic)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Reads the nonce from bytes 32 to 43 in place, and doFinal below decrypts everything
            // from byte 44 on.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 32, 12))
            cipher.updateAAD(AAD)
            cipher.doFinal(bytes, 44, bytes.size - 44)
        } catch (exception: GeneralSecurityException) {
            // A wrong key, a changed byte and a bad tag all raise the same error, so callers
            // cannot tell them apart.
            throw SealError.WrongKeyOrTampered
        } catch (exception: IllegalArgumentException) {
            throw SealError.WrongKeyOrTampered
        } catch (exception: IllegalStateException) {
            throw SealError.WrongKeyOrTampered
        }
    }

    public fun payload(
        identity: IdentityKey,
        keys: List<CoupleKey>,
        verified: Map<String, String>,
    ): Payload = Payload(
        identity = identity.rawRepresentation.base64Url(),
        keys = keys.take(MAX_KEYS).map { it.rawRepresentation.base64Url() },
        verified = verified,
    )

    public fun bundle(
        identity: IdentityKey,
        keys: List<CoupleKey>,
        verified: Map<String, String>,
        receiverPublic: ByteArray,
    ): String {
        var payload = payload(identity, keys, verified)
        while (true) {
            // Each pass seals again with a new ephemeral key and nonce, because seal() is called
            // with its default arguments.
            val sealed = seal(payload.encoded(), receiverPublic)
            // The loop ends once the text fits or no keys remain. With zero keys the result is
            // returned even when it is still over QR_CAPACITY.
            if (sealed.encodeToByteArray().size <= QR_CAPACITY || payload.keys.isEmpty()) return sealed
            payload = Payload(payload.identity, payload.keys.dropLast(1), payload.verified)
        }
    }
}
