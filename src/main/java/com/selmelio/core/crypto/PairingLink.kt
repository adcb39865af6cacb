/*
 * Models a pairing link and turns it to and from a URL. The kind decides the path: an invite
 * carries its code and a verify link has none. The fragment carries a 32-byte public key followed
 * by the secret, base64url-encoded. parse reads a URL back into its kind and, only when the
 * fragment decodes to exactly 48 bytes, a full PairingLink, so a caller still learns the kind when
 * the key material is missing.
 */
package com.selmelio.core.crypto

import java.net.URI
import java.net.URISyntaxException

/**
 * A pairing link. An invite link has the path `/i/CODE`, a **verify link**
 * the path `/v` (it carries no code). Both carry the key material as their
 * fragment: [publicKey] followed by [secret], base64url-encoded.
 */
data class PairingLink(
    val kind: Kind,
    val publicKey: ByteArray,
    val secret: ByteArray,
) {
    /** The fragment both links carry: [publicKey] then [secret], base64url-encoded. */
    val fragment: String get() = (publicKey + secret).base64Url()

    val url: String
        get() = when (kind) {
            is Kind.Invite -> "https://kindred.example/i/${kind.code}#$fragment"
            Kind.Verify -> "https://kindred.example/v#$fragment"
        }

    /**
     * Arrays are compared by content, since data-class equality would compare them by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is PairingLink && kind == other.kind &&
            publicKey.contentEquals(other.publicKey) && secret.contentEquals(other.secret)

    override fun hashCode(): Int {
        var result = kind.hashCode()
        result = 31 * result + publicKey.contentHashCode()
        result = 31 * result + secret.contentHashCode()
        return result
    }

    // Never print key material.
    override fun toString(): String = "PairingLink($kind)"

    /**
     * What a scan or tap yielded: the link's [kind] and the full [link], or
     * null when the fragment is missing, malformed or not 48 bytes long.
     */
    data class Parsed(val kind: Kind, val link: PairingLink?)

    companion object {
        /**
         * Parse a pairing link; null when the URL is not one.
         */
        fun parse(url: String): Parsed? {
            // A string the URI parser rejects is treated as not a pairing link.
            val uri = try { URI(url) } catch (e: URISyntaxException) { return null }
            val host = uri.host
            // The non-empty path segments.
            val segments = { uri.path.orEmpty().split('/').filter { it.isNotEmpty() } }
            // A URL counts as a verify link when its host is v, or when its first path segment is
            // v on one of the two accepted hosts.
            val verified = host == "v" ||
                (segments().firstOrNull() == "v" && (host == "kindred.example" || host == "www.kindred.example"))
            val code = when {
                // No code travels in a verify link.
                verified -> null
                // Under an `i` host the code is the first path segment;
                // otherwise it follows an `i` segment.
                host == "i" -> segments().firstOrNull()
                // For example, the path /i/ab12cd gives the code ab12cd, which passes the 6-to-8
                // check and is uppercased to AB12CD.
                segments().firstOrNull() == "i" -> segments().getOrNull(1)
                else -> return null
            }
            // Codes are 6 to 8 letters or digits.
            if (!verified && (code == null || code.length !in 6..8 || !code.all { it.isLetterOrDigit() })) return null
            val normalizedCode = code?.uppercase()
            val kind = if (verified) Kind.Verify else Kind.Invite(requireNotNull(normalizedCode))
            val fragment = uri.rawFragment?.base64UrlBytes()
            // Only a full 48-byte fragment makes a link.
            val link = if (fragment != null && fragment.size == 48) {
                PairingLink(
                    kind,
                    fragment.copyOfRange(0, 32),
                    fragment.copyOfRange(32, fragment.size),
                )
            } else {
                null
            }
            return Parsed(kind, link)
        }

    }

    sealed interface Kind {
        /** The invite form: `/i/CODE`. */
        data class Invite(val code: String) : Kind

        /** A `/v` link: no code travels with it. */
        data object Verify : Kind
    }
}
