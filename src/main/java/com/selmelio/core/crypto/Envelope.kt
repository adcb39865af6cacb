/*
 * reads and checks the envelope header without decrypting. decode checks the prefix, then the
 * base64, then minimum size and version, returning null at the first failure; keyIdOfSealed runs
 * decode and then keyId.
 */
package com.selmelio.core.crypto

/** helpers for the sealed envelope's fixed-size header. */
public object Envelope {
    /** extract the opaque 8-byte key id sitting after the version byte, or null. */
    public fun keyId(envelope: ByteArray): ByteArray? {
        if (!isWellFormed(envelope)) return null
        // bytes 1 through 8, copied so the caller can't change the envelope.
        return envelope.copyOfRange(1, 1 + E2EE.KEY_ID_LENGTH)
    }

    /** is this a minimum-size envelope with the expected version byte? */
    public fun isWellFormed(envelope: ByteArray): Boolean =
        envelope.size >= E2EE.OVERHEAD && envelope[0] == E2EE.ENVELOPE_VERSION

    /**
     * decode a `sm1.` sealed string to its envelope bytes. null for a foreign
     * prefix / bad base64 / undersized / wrong version (never throws).
     */
    public fun decode(sealed: String): ByteArray? {
        if (!sealed.startsWith(E2EE.SEALED_PREFIX)) return null
        val envelope = sealed.substring(E2EE.SEALED_PREFIX.length).base64UrlBytes() ?: return null
        // an envelope of exactly 37 bytes passes, which is a sealed empty plaintext.
        if (!isWellFormed(envelope)) return null
        return envelope
    }

    /** the key id carried by a well-formed `sm1.` string, or null. */
    public fun keyIdOfSealed(sealed: String): ByteArray? {
        val envelope = decode(sealed) ?: return null
        return keyId(envelope)
    }
}
