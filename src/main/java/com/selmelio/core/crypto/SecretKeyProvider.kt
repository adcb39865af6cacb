/*
 * Contract for one javax.crypto SecretKey: get it or create it, read it without creating it, or
 * delete it. The declared checked exceptions expose I/O, algorithm, provider and certificate
 * failures to Java callers.
 */
package com.selmelio.core.crypto

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/**
 * Provider of the secret key.
 */
interface SecretKeyProvider {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class,
    )
    /**
     * Unlike existingKey, this never returns null, because its return type is non-nullable.
     */
    fun getOrCreateKey(): SecretKey
    /** The key WITHOUT creating one, or null if none exists yet. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun existingKey(): SecretKey?
    @Throws(IOException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun deleteKey()
}
