/*
 * keeps one AES-256 key in a field: getOrCreateKey generates it on the first call and returns the
 * same key afterwards, existingKey never creates one, and after deleteKey the next getOrCreateKey
 * makes a new key.
 */
package com.selmelio.core.crypto

import java.security.NoSuchAlgorithmException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * an in-memory [SecretKeyProvider] with no persistence; the key lives as long
 * as the provider.
 */
public class InMemorySecretKeyProvider : SecretKeyProvider {
    private var key: SecretKey? = null

    override fun existingKey(): SecretKey? = key

    @Throws(NoSuchAlgorithmException::class)
    override fun getOrCreateKey(): SecretKey {
        key?.let { return it }
        val generator = KeyGenerator.getInstance("AES")
        generator.init(256)
        val generated = generator.generateKey()
        key = generated
        return generated
    }

    override fun deleteKey() {
        key = null
    }
}
