/*
 * Creates random link secrets, then computes and checks HMAC-SHA256 proofs that bind a secret to
 * an acceptor key and an inviter key, in that order. proof and isValid share one mac routine, and
 * provingSecret runs isValid over the known secrets after a bond filter. With keyRejected true, an
 * unbound secret is skipped and only one bound to the given bond can match.
 */
package com.selmelio.core.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pairing proofs: a MAC keyed by a link secret over both public keys.
 */
object PairingProof {
    /** 128 bits. */
    const val SECRET_LENGTH = 16

    /** A fresh random secret. */
    fun make(): ByteArray = ByteArray(SECRET_LENGTH).also { SecureRandom().nextBytes(it) }

    /**
     * HMAC-SHA256 keyed by [secret] over the domain label followed by the
     * acceptor's and then the inviter's public key.
     */
    private fun mac(
        secret: ByteArray,
        acceptorPublicKey: ByteArray,
        inviterPublicKey: ByteArray,
    ): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        // Key order is part of the input, so swapping acceptor and inviter gives a different MAC
        // and fails isValid.
        return mac.doFinal("kindred proof v1".toByteArray(Charsets.UTF_8) + acceptorPublicKey + inviterPublicKey)
    }

    /** The base64url proof for [secret] over this pair of keys. */
    fun proof(secret: ByteArray, acceptorPublicKey: ByteArray, inviterPublicKey: ByteArray): String =
        mac(secret, acceptorPublicKey, inviterPublicKey).base64Url()

    /**
     * The first of [secrets] under which [proof] is valid, or null. A secret
     * bound to a bond counts only for [bond]; an unbound one counts only
     * while [keyRejected] is false.
     */
    fun provingSecret(
        proof: String,
        secrets: List<LinkSecret>,
        bond: String,
        keyRejected: Boolean,
        acceptorPublicKey: ByteArray,
        inviterPublicKey: ByteArray,
    ): ByteArray? =
        secrets.firstOrNull { link ->
            (link.bond == null || link.bond == bond) &&
                (!keyRejected || link.bond == bond) &&
                isValid(proof, link.secret, acceptorPublicKey, inviterPublicKey)
        }?.secret

    /** Whether [proof] was minted by whoever holds [secret], over this exact pair. */
    fun isValid(
        proof: String,
        secret: ByteArray,
        acceptorPublicKey: ByteArray,
        inviterPublicKey: ByteArray,
    ): Boolean {
        // A proof that does not decode counts as invalid. MessageDigest.isEqual compares in time
        // that does not depend on where the bytes first differ.
        val bytes = proof.base64UrlBytes() ?: return false
        return MessageDigest.isEqual(bytes, mac(secret, acceptorPublicKey, inviterPublicKey))
    }

    /**
     * One secret this device knows, with the [bond] it belongs to, if any.
     */
    class LinkSecret(val secret: ByteArray, val bond: String?) {
        /**
         * Only the bond is printed, so logging a LinkSecret leaves the secret bytes out.
         */
        override fun toString(): String = "LinkSecret(bond=$bond)"
    }
}
