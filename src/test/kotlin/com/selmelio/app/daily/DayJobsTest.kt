package com.selmelio.app.daily

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.isNotEnabled
import androidx.test.core.app.ApplicationProvider
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.app.widget.PetWidgetReceiver
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.Doodle
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanDate
import com.selmelio.core.rules.NearbyBeacon
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DayJobsTest : FromStart() {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** The part of a partner-named line after the name ("… said moon"). */
    private fun afterName(id: Int, vararg rest: Any) = text(id, "\u0000", *rest).substringAfter("\u0000")

    /**
     * Job 7: the couple's first day deals a doodle, the next a word, the one after a dare; mine goes in
     * through the card and the partner's tile is revealed once both are in.
     */
    @Test
    fun dailyTurnDoodleWordDare() {
        val partner = home()
        fun theirs(sealed: (String) -> Unit) {
            sealed(partner.api.turns().today)
            // The card reloads on a new local day or a refresh; the server's day moves on alone here.
            vm.turns.refresh()
        }
        tap(hasContentDescription(text(R.string.turn_draw)))
        val canvas = hasTestTag("doodle-canvas")
        reach(canvas)
        app.onNode(canvas).performTouchInput { swipe(Offset(width * 0.2f, height * 0.3f), Offset(width * 0.8f, height * 0.7f), 400) }
        // Clear asks once more; the second tap, within the three seconds that it stays armed,
        // empties the pad, which leaves nothing to clear.
        tap(hasContentDescription(text(R.string.turn_clear)))
        app.onNode(hasContentDescription(text(R.string.turn_sure_a11y))).performClick()
        reach(hasContentDescription(text(R.string.turn_clear)) and isNotEnabled())
        app.onNode(canvas).performTouchInput { swipe(Offset(width * 0.2f, height * 0.3f), Offset(width * 0.8f, height * 0.7f), 400) }
        tap(hasContentDescription(text(R.string.turn_send_doodle)))
        until("my doodle in") { vm.turns.state.value.today?.mine != null }
        val doodle = Doodle(listOf(Doodle.Stroke(1, listOf(listOf(20, 20), listOf(120, 60), listOf(200, 200)))))
        theirs { day -> partner.api.takeTurn(day, partner.key.sealJson(doodle, Doodle.serializer(), SealContext.DOODLE, partner.coupleId)) }
        reach(hasContentDescription(text(R.string.turn_their_doodle)))

        server.world.ahead = Duration.ofDays(1)
        theirs { day -> partner.api.takeTurn(day, partner.key.sealText("moon", SealContext.WORD, partner.coupleId)) }
        val field = hasContentDescription(text(R.string.turn_word_hint_a11y))
        reach(field)
        app.onNode(field).scrolled().performTextInput("stars")
        tap(hasText(text(R.string.turn_send)))
        reach(hasContentDescription(afterName(R.string.turn_their_word, "moon"), substring = true))
        reach(hasContentDescription(text(R.string.turn_you_word, "stars")))

        server.world.ahead = Duration.ofDays(2)
        theirs { day -> partner.api.finishDare(day) }
        tap(hasContentDescription(text(R.string.turn_i_did_it)))
        reach(hasContentDescription(afterName(R.string.turn_they_did), substring = true))
    }

    /** Job 8: a birthday today brings the day scene once; closed, it does not come back that day. */
    @Test
    fun daySceneOncePerDay() {
        val partner = home()
        val bday = PlanDate("Sam's birthday", "🎂", LocalDate.now().toString(), PlanDate.Repeats.YEARLY, PlanDate.DateType.BIRTHDAY)
        partner.api.createPlan(Plan.Kind.DATE, partner.key.sealJson(bday, PlanDate.serializer(), SealContext.PLAN, partner.coupleId))
        // What Home's refresh loop does (it would do it again only later).
        vm.refresh()
        val scene = hasContentDescription("bday!! 🎂")
        reach(scene)
        tap(hasContentDescription(text(R.string.close)) and hasTestTag(com.selmelio.app.home.DAY_SCENE_CLOSE_TAG))
        until("closed") { app.onAllNodes(scene).fetchSemanticsNodes().isEmpty() }
        relaunch()
        until("home again") { vm.plans.state.value.loaded && vm.plans.countdowns().isNotEmpty() }
        settle()
        assertTrue(app.onAllNodes(scene).fetchSemanticsNodes().isEmpty())
    }

    /** A scan result as the radio hands it over: [uuid] in the service list of the advertisement, at [rssi]. */
    private fun sighting(uuid: String, rssi: Int): ScanResult {
        val id = UUID.fromString(uuid)
        // One advertising structure: length 17, type 0x07 (complete list of 128-bit service UUIDs), the UUID little-endian.
        val record = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            .put(17.toByte()).put(0x07.toByte()).putLong(id.leastSignificantBits).putLong(id.mostSignificantBits).array()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:BB"), ScanRecord.parseFromBytes(record), rssi, System.nanoTime())
    }

    /**
     * Job 8 (and issue 15 job 12): with side by side switched on, the radio picking up the partner's beacon
     * at close range brings the cuddle scene on Home and redraws the pet widget cuddling.
     */
    @Test
    fun sideBySideCuddleScene() {
        val partner = home()
        val widget = place(PetWidgetReceiver::class.java, 7)
        waitShown(widget, "Pip")
        // The phone's Bluetooth is on and the nearby permissions are granted.
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        tap(hasContentDescription(text(R.string.tab_us)))
        tap(hasTestTag("me_side_by_side"))
        // Robolectric starts no process lifecycle; the test reports the start as its ON_START does.
        vm.sideBySide!!.setForeground(true)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        until("scanning") { scanner.scanCallbacks.isNotEmpty() }
        tap(hasContentDescription(text(R.string.tab_home)))
        // The other phone's beacon, close by, for the few seconds the rule asks: the radio hands each
        // sighting to the scans whose filters it matches.
        val beacon = NearbyBeacon.id(partner.key, partner.coupleId, Instant.now())
        until("side by side") {
            val seen = sighting(beacon, -50)
            for (scan in scanner.activeScans) if (scan.scanFilters().any { it.matches(seen) }) scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen)
            vm.sideBySide!!.status.value.last != null
        }
        reach(hasContentDescription(text(R.string.cuddle_a11y)))
        waitShown(widget, text(R.string.cuddle_a11y))
    }
}
