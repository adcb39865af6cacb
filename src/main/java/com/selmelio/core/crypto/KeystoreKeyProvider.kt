/*
 * Supplies one AES key kept in the Android Keystore under a fixed alias, reading it back when
 * present and generating it otherwise. getOrCreateKey first asks existingKey and only on null
 * calls generate, trying a StrongBox-backed key on API 28+ before a regular one. Every operation
 * opens a freshly loaded KeyStore, so the object keeps no state besides the alias. Read and delete
 * failures are swallowed, not thrown.
 */
package com.selmelio.core.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableEntryException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The production [SecretKeyProvider]: the device's AES-GCM key, generated
 * inside the platform Keystore.
 *
 * - **Not user-authentication-gated.**
 * - **StrongBox when available** (API 28+), with a fallback to the regular
 *   Keystore when a StrongBox key can't be generated.
 */
class KeystoreKeyProvider(private val alias: String = "selmelio.secrets") : SecretKeyProvider {

    /**
     * The Keystore must be loaded before use, and load(null) passes no stream or password for this
     * provider.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * An entry under the alias that is not a secret-key entry also yields null.
     */
    override fun existingKey(): SecretKey? = try {
        (keyStore().getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
    } catch (e: KeyStoreException) {
        null
    } catch (e: UnrecoverableEntryException) {
        null
    } catch (e: java.security.ProviderException) {
        // A corrupted or invalidated entry reads as "no key yet".
        null
    }

    override fun getOrCreateKey(): SecretKey {
        existingKey()?.let { return it }
        // A ProviderException from the StrongBox attempt, which includes
        // StrongBoxUnavailableException, drops through to a regular Keystore key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return generate(strongBox = true)
            } catch (e: java.security.ProviderException) {
                // StrongBox not provisionable on this device — fall back below.
            }
        }
        return generate(strongBox = false)
    }

    private fun generate(strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).apply {
            // 256-bit AES for GCM only, and GCM takes no padding, hence ENCRYPTION_PADDING_NONE.
            setKeySize(256)
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            // No per-use user-authentication gate.
            setUserAuthenticationRequired(false)
            if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setIsStrongBoxBacked(true)
            }
        }.build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec)
        return generator.generateKey()
    }

    override fun deleteKey() {
        try {
            keyStore().deleteEntry(alias)
        } catch (e: KeyStoreException) {
            // A failed delete is ignored.
        }
    }
}
