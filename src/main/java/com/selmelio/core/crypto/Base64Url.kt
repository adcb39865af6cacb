/*
 * Extensions that encode bytes as unpadded base64url, decode it back, and hash bytes to lowercase
 * SHA-256 hex.
 */
package com.selmelio.core.crypto

import java.security.MessageDigest
import java.util.Base64

// Unpadded base64url (RFC 4648 §5).

fun ByteArray.base64Url(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(this)

/**
 * Invalid input returns null instead of throwing.
 */
fun String.base64UrlBytes(): ByteArray? = try {
    Base64.getUrlDecoder().decode(this)
} catch (e: IllegalArgumentException) {
    null
}

fun ByteArray.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256").digest(this)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
