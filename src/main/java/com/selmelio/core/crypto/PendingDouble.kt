/*
 * Holds a pending double's code and couple id with a private copy of its secret.
 */
package com.selmelio.core.crypto

/**
 * A double's invite [code] and [coupleId] with its secret. The secret is
 * copied on the way in and on every read.
 */
class PendingDouble(
    val code: String,
    secret: ByteArray,
    val coupleId: String,
) {
    /**
     * Copying on the way in and on every read keeps callers from changing the stored secret.
     */
    private val secretBytes: ByteArray = secret.copyOf()
    val secret: ByteArray get() = secretBytes.copyOf()

    // Never print the secret.
    override fun toString(): String = "PendingDouble(code=$code, coupleId=$coupleId)"
}
