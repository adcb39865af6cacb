/*
 * Checks MainActivity's push-id readers and what a launch strips from its intent, under
 * Robolectric. Each test starts a fresh activity through launch and asserts on the intent the
 * activity holds after setup. The init block runs before any activity starts: it points
 * selmelio.api.url at a started StandInServer and registers StandInKeyStore if no AndroidKeyStore
 * provider exists. stop closes the server and clears the property.
 */
package com.selmelio.app

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.selmelio.stubs.device.StandInKeyStore
import com.selmelio.stubs.server.StandInServer
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity's intent routing: the id rule of its companion, and what a launch takes off the
 * intent once used (push extras, the letter id, open_tab "us", the link).
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityRoutingTest {
    private val server = StandInServer()

    init {
        System.setProperty("selmelio.api.url", server.start())
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStore())
    }

    @After fun stop() { server.close(); System.clearProperty("selmelio.api.url") }

    @Test
    fun idsAreKeptOnlyWhenNonBlankAndAtMost64Characters() {
        // Each pair holds an extra key suffix and the companion reader for it, so one loop gives
        // all three readers the same four cases.
        val ids = listOf<Pair<String, (Intent) -> String?>>(
            "EVENT_ID" to MainActivity::pushEventId,
            "BOND_ID" to MainActivity::pushBondId,
            "LETTER_ID" to MainActivity::pushLetterId,
        )
        for ((key, read) in ids) {
            // Builds an intent that carries only this one key under the PUSH prefix, so each
            // reader sees just its own extra.
            fun id(value: String) = read(Intent().putExtra("$PUSH.$key", value))
            // 64 characters is the longest id kept. At 65 the reader returns null, and it does the
            // same for a blank value or a missing extra.
            assertEquals(key, "a".repeat(64), id("a".repeat(64)))
            assertNull(key, id("a".repeat(65)))
            assertNull(key, id("  "))
            assertNull(key, read(Intent()))
        }
    }

    @Test
    fun launchTakesOffWhatItUsed() {
        // One intent carries an EVENT, every push extra, a letter id and open_tab "us". All of
        // them must be gone once the activity is set up.
        val sent = launch(
            Intent().putExtra("$PUSH.EVENT", "letter").putExtra("$PUSH.EVENT_ID", "e1")
                .putExtra("$PUSH.BOND_ID", "b1").putExtra("$PUSH.TAP_TOKEN", "t1")
                .putExtra("$PUSH.LETTER_ID", "l1").putExtra(MainActivity.EXTRA_OPEN_TAB, "us"),
        )
        for (key in listOf("EVENT", "EVENT_ID", "BOND_ID", "TAP_TOKEN", "LETTER_ID")) {
            assertFalse(key, sent.hasExtra("$PUSH.$key"))
        }
        assertFalse(sent.hasExtra(MainActivity.EXTRA_OPEN_TAB))
        // A link on its own: the launch clears the intent's data.
        assertNull(launch(Intent().setData(Uri.parse("https://selmelio.invalid/pair/abc"))).data)
        // A tab and a link in one intent: taking off the link keeps the tab off too.
        val both = launch(Intent().putExtra(MainActivity.EXTRA_OPEN_TAB, "us").setData(Uri.parse("https://selmelio.invalid/pair/abc")))
        assertFalse(both.hasExtra(MainActivity.EXTRA_OPEN_TAB))
        assertNull(both.data)
    }

    @Test
    fun launchLeavesWhatItDidNotUse() {
        // Without an EVENT the push extras stay; only "us" opens a tab; an over-long letter id is not used.
        val sent = launch(
            Intent().putExtra("$PUSH.EVENT_ID", "e1").putExtra(MainActivity.EXTRA_OPEN_TAB, "them")
                .putExtra("$PUSH.LETTER_ID", "l".repeat(65)),
        )
        assertTrue(sent.hasExtra("$PUSH.EVENT_ID"))
        assertEquals("them", sent.getStringExtra(MainActivity.EXTRA_OPEN_TAB))
        assertTrue(sent.hasExtra("$PUSH.LETTER_ID"))
    }

    /**
     * The copied intent keeps the given extras and data but targets MainActivity explicitly. setup
     * runs create, start and resume. The returned intent is the activity's current one, so it
     * shows every extra the activity removed.
     */
    private fun launch(extras: Intent): Intent {
        val intent = Intent(extras).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().intent
    }

    private companion object {
        /**
         * The prefix of every push extra key; the tests join it to a suffix with a dot.
         */
        const val PUSH = "com.selmelio.app.push"
    }
}
