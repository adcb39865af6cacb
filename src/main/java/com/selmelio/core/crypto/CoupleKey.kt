/*
 * Holds the key two partners share and uses it to seal and open AES-GCM envelopes. The key comes
 * from raw bytes, or from X25519 agreement fed through HKDF with a salt both sides compute
 * identically, so each partner reaches the same 32 bytes. Each envelope carries an 8-byte key id
 * derived from the key and authenticates the context and couple id.
 */
package com.selmelio.core.crypto

import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * A couple's 32-byte AES-GCM key, derived via X25519 + HKDF or restored from
 * its raw bytes.
 *
 * There is no wrong-phrase error: a wrong key fails the GCM tag.
 */
class CoupleKey private constructor(private val key: ByteArray, @Suppress("UNUSED_PARAMETER") checked: Unit) {

    /** Restores a key from its raw bytes; anything but 32 bytes is malformed. */
    constructor(rawRepresentation: ByteArray) : this(checked(rawRepresentation), Unit)

    /**
     * Derives the key from my identity and the partner's public key.
     * HKDF info is ASCII: "selmelio couple v1" + coupleId — no separator byte.
     */
    @Throws(SealError.WeakPartnerKey::class, GeneralSecurityException::class)
    constructor(identity: IdentityKey, partnerPublicKey: ByteArray, coupleId: String) :
        this(derive(identity, partnerPublicKey, coupleId), Unit)

    /**
     * A copy is returned, so callers cannot change the key in place.
     */
    val rawRepresentation: ByteArray get() = key.copyOf()

    /** First 8 bytes of HKDF-SHA256 over the key with info "selmelio key id". Not a secret. */
    val keyId: ByteArray = Hkdf.computeHkdf("HMACSHA256", key, ByteArray(0), "selmelio key id".toByteArray(Charsets.UTF_8), 32).copyOf(8)

    /** Seals to the version-1 wire envelope: version byte, key id, nonce,
     *  ciphertext and tag. Without a nonce a random one is used. */
    fun seal(plaintext: ByteArray, context: SealContext, coupleId: String, nonce: ByteArray? = null): ByteArray {
        // The envelope built below has byte 0 as version 1, bytes 1-8 as the key id, bytes 9-20 as
        // the nonce, then the ciphertext and a 16-byte tag; a 5-byte plaintext gives 1+8+12+5+16 =
        // 42 bytes.
        val iv = nonce ?: ByteArray(12).also { SecureRandom().nextBytes(it) }
        if (iv.size != 12) throw IllegalArgumentException("nonce must be 12 bytes")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The context and couple id are authenticated but not encrypted; opening with either one
        // different fails the tag check.
        cipher.updateAAD(E2EE.aad(context, coupleId))
        // cipher.doFinal returns ciphertext || 16-byte tag.
        return byteArrayOf(1) + keyId + iv + cipher.doFinal(plaintext)
    }

    /**
     * The text form is the prefix sm1. followed by the base64url envelope.
     */
    fun sealText(text: String, context: SealContext, coupleId: String): String =
        "sm1." + seal(text.toByteArray(Charsets.UTF_8), context, coupleId).base64Url()

    fun <T> sealJson(value: T, serializer: KSerializer<T>, context: SealContext, coupleId: String): String =
        "sm1." + seal(Json.encodeToString(serializer, value).toByteArray(Charsets.UTF_8), context, coupleId).base64Url()

    /** Opens an envelope: a malformed envelope, a foreign key id and a failed
     *  GCM check each throw their own SealError. */
    @Throws(SealError.Malformed::class, SealError.UnknownKey::class, SealError.WrongKeyOrTampered::class)
    fun open(envelope: ByteArray, context: SealContext, coupleId: String): ByteArray {
        if (!Envelope.isWellFormed(envelope)) throw SealError.Malformed
        // Key ids are compared with MessageDigest.isEqual before any decryption, so an envelope
        // under another key raises UnknownKey instead of a tag failure.
        if (!MessageDigest.isEqual(Envelope.keyId(envelope), keyId)) throw SealError.UnknownKey
        // Any crypto, argument or state exception from the cipher, including a bad tag, is
        // reported as WrongKeyOrTampered.
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce is read from offsets 9-20, and the ciphertext with its tag from offset 21
            // on, matching the layout that seal writes.
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, envelope, 9, 12),
            )
            cipher.updateAAD(E2EE.aad(context, coupleId))
            cipher.doFinal(envelope, 21, envelope.size - 21)
        } catch (e: GeneralSecurityException) {
            throw SealError.WrongKeyOrTampered
        } catch (e: IllegalArgumentException) {
            throw SealError.WrongKeyOrTampered
        } catch (e: IllegalStateException) {
            throw SealError.WrongKeyOrTampered
        }
    }

    companion object {
        /**
         * Requires exactly 32 bytes for AES-256, and copies them so that later changes to the
         * caller's array cannot reach the key.
         */
        private fun checked(raw: ByteArray): ByteArray {
            if (raw.size != 32) throw SealError.Malformed
            return raw.copyOf()
        }

        @Throws(SealError.WeakPartnerKey::class)
        internal fun sharedSecret(identity: IdentityKey, partnerPublicKey: ByteArray): ByteArray {
            val secret = try {
                X25519.computeSharedSecret(identity.rawRepresentation, partnerPublicKey)
            } catch (e: GeneralSecurityException) {
                throw SealError.WeakPartnerKey
            } catch (e: IllegalArgumentException) {
                throw SealError.WeakPartnerKey
            }
            // An all-zero shared secret, which low-order partner public keys produce, is rejected
            // the same way as a library failure.
            if (secret.all { it.toInt() == 0 }) throw SealError.WeakPartnerKey
            return secret
        }

        /** SHA-256(first ∥ second) with the two keys sorted raw-bytewise, so
         *  both partners derive the same salt. */
        @Throws(NoSuchAlgorithmException::class)
        internal fun salt(mine: ByteArray, theirs: ByteArray): ByteArray {
            // With mine = 01 FF and theirs = 01 02, the second bytes compare as 255 against 2, so
            // theirs comes first and both sides hash 01 02 01 FF.
            val ordered = if (precedes(mine, theirs)) mine + theirs else theirs + mine
            return MessageDigest.getInstance("SHA-256").digest(ordered)
        }

        /** Lexicographic order: byte-wise unsigned, then length. */
        private fun precedes(a: ByteArray, b: ByteArray): Boolean {
            for (i in 0 until minOf(a.size, b.size)) {
                // Masking with 0xff compares the bytes as unsigned; read as signed, 0xFF would be
                // -1 and sort before 0x02.
                val ai = a[i].toInt() and 0xff
                val bi = b[i].toInt() and 0xff
                if (ai != bi) return ai < bi
            }
            // With equal prefixes the shorter array comes first; equal arrays return false, which
            // gives the same concatenation either way.
            return a.size < b.size
        }

        /**
         * Both partners must pass the same coupleId; a different one changes the info and so the
         * derived key, and open then reports UnknownKey because the key ids differ.
         */
        @Throws(SealError.WeakPartnerKey::class, GeneralSecurityException::class)
        private fun derive(identity: IdentityKey, partnerPublicKey: ByteArray, coupleId: String): ByteArray =
            Hkdf.computeHkdf(
                "HMACSHA256",
                sharedSecret(identity, partnerPublicKey),
                salt(identity.publicKey, partnerPublicKey),
                ("selmelio couple v1".toByteArray(Charsets.UTF_8)) + coupleId.toByteArray(Charsets.UTF_8),
                32,
            )
    }
}
