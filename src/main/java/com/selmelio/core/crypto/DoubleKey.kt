/*
 * derives a per-follow key from a 32-byte secret and uses it to seal and open date cards as `sm1.`
 * strings, and the secret itself can be sealed under a couple key for sync. every card seal and
 * open runs through the derived [CoupleKey] with the DOUBLE context and the follow id as scope, so
 * a card sealed for one follow fails to open under another.
 */
package com.selmelio.core.crypto

import com.google.crypto.tink.subtle.Hkdf
import com.selmelio.core.model.DateCard
import com.selmelio.core.model.selmelioJson
import kotlinx.serialization.SerializationException

/**
 * per-follow symmetric key for sealing a [DateCard]. the [CoupleKey] used for
 * sealing is derived with HKDF from a 32-byte secret and the follow id, so
 * each follow gets its own domain-separated key.
 */
public class DoubleKey @Throws(DoubleKeyError.BadSecretLength::class) constructor(
    secret: ByteArray,
    public val followId: String,
) {
    /**
     * the length check runs before anything else in construction, so a bad secret never reaches
     * HKDF; the copy keeps later changes to the caller's array from altering this key.
     */
    private val secretBytes: ByteArray = run {
        if (secret.size != SECRET_LENGTH) throw DoubleKeyError.BadSecretLength
        secret.copyOf()
    }

    /**
     * HKDF-SHA256 with an empty salt and info = INFO bytes followed by the follow id bytes, giving
     * 32 bytes; the same secret under two follow ids yields two unrelated keys.
     */
    internal val key: CoupleKey =
        CoupleKey(
            Hkdf.computeHkdf(
                "HMACSHA256",
                this.secretBytes,
                ByteArray(0),
                INFO.toByteArray(Charsets.UTF_8) + followId.toByteArray(Charsets.UTF_8),
                SECRET_LENGTH,
            ),
        )

    /** key id of the derived key. */
    val keyId: ByteArray get() = key.keyId

    /** a copy of the 32-byte secret. */
    val secret: ByteArray get() = secretBytes.copyOf()

    internal fun seal(plaintext: ByteArray, nonce: ByteArray? = null): ByteArray =
        key.seal(plaintext, SealContext.DOUBLE, followId, nonce)

    /**
     * seal [card] into a `sm1.` string. throws [DoubleKeyError.TooManyPets] or
     * [DoubleKeyError.TooLong].
     */
    public fun sealCard(card: DateCard): String {
        if (card.pets.size > 2) throw DoubleKeyError.TooManyPets
        val payload = selmelioJson.encodeToString(DateCard.serializer(), card)
        val sealed = E2EE.SEALED_PREFIX + seal(payload.toByteArray(Charsets.UTF_8)).base64Url()
        // the limit covers the whole string, prefix included; the envelope is the UTF-8 JSON plus
        // 37 bytes, so 2044 base64 characters allow a 1533-byte envelope, which means at most 1496
        // bytes of JSON.
        if (sealed.length > 2048) throw DoubleKeyError.TooLong
        return sealed
    }

    /**
     * open [sealed]. throws [SealError] on a wrong key / flipped byte /
     * wrong context / wrong key id (the AAD binds the follow id, so a sealed
     * card can't replay under another follow), and
     * [DoubleKeyError.TooManyPets] for a card with more than two pets.
     */
    @Throws(
        DoubleKeyError.TooManyPets::class,
        SealError.Malformed::class,
        SealError.UnknownKey::class,
        SealError.WrongKeyOrTampered::class,
    )
    public fun openCard(sealed: String): DateCard {
        val envelope = Envelope.decode(sealed) ?: throw SealError.Malformed
        val payload = key.open(envelope, SealContext.DOUBLE, followId)
        val decoded =
            try {
                // serialization errors and argument errors both become Malformed, so a payload
                // that decrypts but isn't a valid card gives one error.
                selmelioJson.decodeFromString(DateCard.serializer(), payload.toString(Charsets.UTF_8))
            } catch (e: SerializationException) {
                throw SealError.Malformed
            } catch (e: IllegalArgumentException) {
                throw SealError.Malformed
            }
        // checked again on open because openCard accepts any string that decrypts, not only output
        // of sealCard.
        if (decoded.pets.size > 2) throw DoubleKeyError.TooManyPets
        return decoded
    }

    /** seal the 32-byte [secret] under [coupleKey] for multi-device sync. */
    public fun sealSecret(coupleKey: CoupleKey, coupleId: String): String =
        sealSecret(coupleKey, coupleId, SEALED_SECRET_LIMIT)

    /**
     * [sealSecret] with a caller-chosen limit on the length of the sealed
     * string; throws [DoubleKeyError.TooLong] past it.
     */
    internal fun sealSecret(coupleKey: CoupleKey, coupleId: String, limit: Int): String {
        // a 32-byte secret makes a 69-byte envelope, which is 92 base64 characters plus the
        // 4-character prefix, 96 in all, under the default limit of 256.
        val sealed = E2EE.SEALED_PREFIX + coupleKey.seal(this.secretBytes, SealContext.DKEY, coupleId).base64Url()
        if (sealed.length > limit) throw DoubleKeyError.TooLong
        return sealed
    }

    public override fun toString(): String = "DoubleKey(followId=$followId)"

    public companion object {
        /** HKDF info prefix for the derived key. */
        public const val INFO: String = "selmelio double v1"

        public const val SECRET_LENGTH: Int = 32

        /** the length limit for the sealed secret string in [sealSecret]. */
        public const val SEALED_SECRET_LIMIT: Int = 256
    }
}
