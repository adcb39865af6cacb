/*
 * holds the envelope sizes, the sealed-string prefix and the AAD builder shared by the sealing
 * code. the AAD is UTF-8 text of a fixed label, the context's raw name and the scope id joined by
 * slashes, so changing either the context or the id makes authentication fail.
 */
package com.selmelio.core.crypto

/**
 * shared constants and helpers for [CoupleKey] and [DoubleKey]'s sealed forms.
 * envelopes are `0x01 || keyId(8) || nonce(12) || ciphertext || tag(16)`,
 * URL-safe base64-encoded with a `sm1.` prefix. AAD binds each envelope to a
 * domain ([SealContext]) and a scope id (couple id / follow id) so an envelope
 * can't be replayed across them.
 */
public object E2EE {
    public const val ENVELOPE_VERSION: Byte = 0x01
    public const val KEY_ID_LENGTH: Int = 8
    public const val NONCE_LENGTH: Int = 12
    public const val TAG_LENGTH: Int = 16

    /** fixed-size envelope overhead: `1 + 8 + 12 + 16 = 37` bytes. */
    public const val OVERHEAD: Int = 1 + KEY_ID_LENGTH + NONCE_LENGTH + TAG_LENGTH

    public const val SEALED_PREFIX: String = "sm1."

    /** domain-separated AAD for a [context] + scope id ([coupleId]) pair. */
    internal fun aad(context: SealContext, coupleId: String): ByteArray =
        "selmelio/${context.raw}/$coupleId".toByteArray(Charsets.UTF_8)
}
