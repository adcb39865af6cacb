/*
 * parses and builds double links, which carry an invite code in the path and an optional 32-byte
 * secret in the URL fragment. parse returns null for anything it can't use instead of throwing.
 */
package com.selmelio.core.crypto

import java.net.URI
import java.net.URISyntaxException

/**
 * a parsed double link: a code plus an optional 32-byte secret carried in the
 * URL fragment.
 */
public data class DoubleLink(
    public val code: String,
    /** present only when the fragment decodes to 32 bytes. */
    public val secret: ByteArray?,
) {
    /** the canonical app-link form; [secret] stays in the fragment. */
    public val url: String get() = "https://links.example/d/$code" + (secret?.let { "#${it.base64Url()}" } ?: "")

    /**
     * compares the secret by content, because arrays otherwise compare by identity; hashCode
     * follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DoubleLink || code != other.code) return false
        val secret = secret
        return if (secret != null) other.secret?.contentEquals(secret) == true else other.secret == null
    }

    override fun hashCode(): Int = 31 * code.hashCode() + (secret?.contentHashCode() ?: 0)

    override fun toString(): String = "DoubleLink($code)"

    public companion object {
        /** parse a `selmelio://d/` or https app link; null when it isn't a valid double link. */
        public fun parse(url: String): DoubleLink? {
            // the fragment is split off by hand before URI parsing and any query is dropped, so
            // only scheme, host and path decide the code.
            val fragmentStart = url.indexOf('#')
            val prefix = if (fragmentStart >= 0) url.take(fragmentStart) else url
            val suffix = if (fragmentStart >= 0) url.drop(fragmentStart + 1) else null
            val path = prefix.substringBefore('?')
            val uri = try {
                URI(path)
            } catch (e: URISyntaxException) {
                return null
            }
            val segments = uri.path.orEmpty().split('/').filter(String::isNotEmpty)
            // for the custom scheme the host must be `d` and the code is the first path segment;
            // for https the first segment must be `d` and the code is the second. the code must be
            // 6 to 8 letters or digits and is uppercased, so abc123 becomes ABC123.
            val code = when (uri.scheme) {
                "selmelio" -> if (uri.host == "d") segments.firstOrNull() else null

                "https" -> if ((uri.host == "links.example" || uri.host == "www.links.example") && segments.firstOrNull() == "d") {
                    segments.getOrNull(1)
                } else {
                    null
                }

                else -> null
            }?.takeIf { it.length in 6..8 }
                ?.takeIf { it.all(Char::isLetterOrDigit) }
                ?.uppercase()
                ?: return null

            // the fragment may use standard base64; normalize it to the URL-safe alphabet
            val secret = suffix?.replace('+', '-')?.replace('/', '_')?.base64UrlBytes()
                ?.takeIf { it.size == 32 }
            // a fragment that fails to decode or isn't exactly 32 bytes leaves the secret null
            // while the link itself stays valid.
            return DoubleLink(code, secret)
        }
    }
}
