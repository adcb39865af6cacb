package com.selmelio.app.signin

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.credentials.CredentialManager
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.InMemorySecretKeyProvider
import com.selmelio.core.crypto.KeyMove
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.MePatch
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6 of issue 13: moving the keys to a new phone, or starting fresh there. */
@RunWith(RobolectricTestRunner::class)
class KeysJobsTest : FromStart() {
    /** The old phone: the same Google account on another device, with its own keys. */
    private val oldStore = SecretStore(Files.createTempDirectory("old-phone").toFile(), InMemorySecretKeyProvider())
    private val old = Api(oldStore, baseUrl = url).apply {
        signInWithGoogle("account-Robin")
        updateMe(MePatch(publicKey = oldStore.identity().publicKeyText))
    }

    @After fun dropQr() { System.clearProperty(QR) }

    /** Signs this phone in to the old phone's account: the server holds another key, so the key move asks. */
    private fun newPhone() {
        System.setProperty(CredentialManager.PICKED_TOKEN, "account-Robin")
        tap(hasContentDescription(text(R.string.welcome_google)))
        reach(hasText(text(R.string.keys_title)))
    }

    /** Job 6 (new phone): it shows its QR, scans the old phone's sealed bundle and adopts the old keys. */
    @Test
    fun newPhoneTakesTheOldKeys() {
        newPhone()
        tap(hasText(text(R.string.keys_move)))
        reach(hasText(text(R.string.keys_show_title)))
        // The old phone's camera reads the QR; it seals its keys to it as its Us tab does.
        val request = KeyMove.parseRequest(vm.keys.state.value.code!!)!!
        System.setProperty(QR, KeyMove.bundle(oldStore.identity(), oldStore.coupleKeysNewestFirst(), oldStore.verifiedMap(), request))
        tap(hasText(text(R.string.keys_scan)))
        reach(hasText(text(R.string.name_go)))
        assertEquals(oldStore.identity().publicKeyText, vm.store.identity().publicKeyText)
    }

    /** Job 6 (start fresh): the new phone makes new keys and the server takes them. */
    @Test
    fun newPhoneStartsFresh() {
        newPhone()
        tap(hasText(text(R.string.keys_fresh_instead)))
        tap(hasText(text(R.string.keys_fresh_go)))
        reach(hasText(text(R.string.name_go)))
        val key = vm.store.identity().publicKeyText
        assertNotEquals(oldStore.identity().publicKeyText, key)
        assertEquals(key, old.me().user.publicKey)
    }

    private companion object {
        const val QR = "selmelio.standin.qr"
    }
}
