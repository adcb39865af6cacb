/*
 * Runs the radio for the side-by-side feature. update() takes the posture the host derives (key,
 * couple, practice, toggle, foreground) and either stops the radio or advertises this window's
 * beacon id while scanning for the accepted ids of both partners. Strong readings go through
 * SideBySideRule; each moment it reports is saved as the couple's record and published as the
 * status's last instant. The beacon is re-derived at the start of every beacon window.
 */
package com.selmelio.app.nearby

import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.rules.NearbyBeacon
import com.selmelio.core.rules.SideBySideCuddle
import com.selmelio.core.rules.SideBySideRule
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives a [NearbyRadio] for one couple at a time. A null [radio] means the device has no nearby
 * radio (below Android 12), so the status stays [NearbyAccess.Off].
 */
class SideBySideController(
    private val radio: NearbyRadio?,
    private val store: SideBySideStore,
    private val scope: CoroutineScope,
    private val now: () -> Instant = { Instant.now() },
) {
    /** Whether this device can take part at all. */
    val supported: Boolean get() = radio != null

    private val _status = MutableStateFlow(SideBySideStatus())
    val status: StateFlow<SideBySideStatus> = _status.asStateFlow()

    private val rule = SideBySideRule()

    /** The key and couple the radio is running for, or null while it is stopped. */
    private var running: Pair<CoupleKey, String>? = null
    private var rotation: Job? = null

    /**
     * Re-reads radio access and starts or stops the radio. It runs only with a key, a real
     * (non-practice) couple, the toggle on, the app in the foreground and access allowed.
     */
    @Synchronized
    fun update(key: CoupleKey?, coupleId: String?, isPractice: Boolean, enabled: Boolean, foreground: Boolean) {
        // The saved moment of this couple seeds the last instant, so "seen" survives a restart.
        val last = coupleId?.let { id -> store.record()?.takeIf { it.coupleId == id }?.at }
        val access = radio?.access() ?: NearbyAccess.Off
        _status.value = SideBySideStatus(access, last)
        if (radio == null || key == null || coupleId == null || isPractice || !enabled || !foreground ||
            access != NearbyAccess.Allowed
        ) {
            stop()
            return
        }
        // The same posture again leaves the running radio alone.
        if (running == key to coupleId) return
        stop()
        running = key to coupleId
        rotation = scope.launch {
            while (isActive) {
                val at = now()
                start(radio, key, coupleId, at)
                // Wait for the next beacon window, then advertise its id.
                val window = NearbyBeacon.WINDOW_SECONDS
                val next = Instant.ofEpochSecond((Math.floorDiv(at.epochSecond, window) + 1) * window)
                delay(Duration.between(at, next).toMillis().coerceAtLeast(1_000L))
            }
        }
    }

    private fun start(radio: NearbyRadio, key: CoupleKey, coupleId: String, at: Instant) {
        val accepted = NearbyBeacon.accepted(key, coupleId, at).toSet()
        radio.stopAdvertising()
        radio.stopScan()
        radio.advertise(NearbyBeacon.id(key, coupleId, at))
        radio.scan(accepted) { ids, rssi -> reading(coupleId, ids, rssi, accepted) }
    }

    @Synchronized
    private fun reading(coupleId: String, ids: List<String>, rssi: Int, accepted: Set<String>) {
        // A reading that arrives after the radio moved to another couple is dropped.
        if (running?.second != coupleId) return
        val at = rule.observe(ids, rssi, now(), accepted) ?: return
        store.write(SideBySideCuddle.Record(coupleId, at))
        _status.update { it.copy(last = at) }
    }

    /** Stops advertising and scanning and forgets the running couple. */
    @Synchronized
    fun stop() {
        rotation?.cancel()
        rotation = null
        running = null
        rule.reset()
        radio?.stopAdvertising()
        radio?.stopScan()
    }
}
