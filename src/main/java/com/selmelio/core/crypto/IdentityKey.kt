/*
 * holds an X25519 private key, either freshly generated or restored from 32 stored bytes, and
 * derives its public key on each access; a wrong-length restore or a failure in the key math
 * surfaces as SealError.Malformed.
 */
package com.selmelio.core.crypto

import com.google.crypto.tink.subtle.X25519
import java.security.GeneralSecurityException

/** raw 32-byte X25519 private identity key. */
public class IdentityKey private constructor(private val raw: ByteArray) {

    public constructor() : this(X25519.generatePrivateKey())

    /** a copy of the raw 32-byte private key. */
    public val rawRepresentation: ByteArray get() = raw.copyOf()

    /** the X25519 public key. */
    public val publicKey: ByteArray
        get() = try {
            X25519.publicFromPrivate(raw)
        } catch (_: GeneralSecurityException) {
            throw SealError.Malformed
        }

    /** the base64url-encoded public key. */
    public val publicKeyText: String get() = publicKey.base64Url()

    public companion object {
        /** restore from a stored raw representation. */
        public operator fun invoke(raw: ByteArray): IdentityKey {
            if (raw.size != 32) throw SealError.Malformed
            // copied so the stored array and this key don't share memory.
            return IdentityKey(raw.copyOf())
        }
    }
}
