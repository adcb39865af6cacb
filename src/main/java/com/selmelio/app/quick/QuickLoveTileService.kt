/*
 * Drives the Quick Settings tile from two sources it reads on every render: the widget snapshot
 * for pairing, pet name and mood, and QuickLoveStore for the gesture. onStartListening and onClick
 * both lead into render. render sets state, label and accessibility text, adds a subtitle on API
 * 29 and later, and ends with updateTile so the system shows the changes. A tap sends the
 * configured gesture through QuickLove and then re-renders.
 */
package com.selmelio.app.quick

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.selmelio.app.R
import com.selmelio.app.home.moodLabel
import com.selmelio.app.visit.longName
import com.selmelio.app.widget.WidgetSnapshotStore
import com.selmelio.core.rules.displayMood
import java.time.Instant

// ─── Quick Settings tile ────────────────────────────────────────────────────────

/**
 * Quick Settings tile:
 * - Label is the configured gesture's long name.
 * - When paired: STATE_ACTIVE; on API 29+ the subtitle shows the made pet's
 *   name and mood when available.
 * - When not paired: STATE_UNAVAILABLE with a "pair first" subtitle on API 29+.
 * - onClick: QuickLove.send with the configured gesture, toast on success.
 * - onStartListening: re-run rendering from snapshot + configured gesture.
 */
class QuickLoveTileService : TileService() {

    override fun onStartListening() {
        // qsTile can be null, and then nothing is drawn.
        val tile = qsTile ?: return
        render(tile)
    }

    override fun onClick() {
        val store = QuickLoveStore(this)
        // The gesture is read at tap time, so a change saved in QuickLoveStore applies on the next
        // tap even before the tile re-renders.
        val gesture = store.gesture

        if (QuickLove.send(this, gesture)) {
            QuickLove.sentToast(this, gesture)
        }
        // If not paired, QuickLove.send returns false; nothing else happens here.

        // Re-render after send so the tile reflects any state change.
        qsTile?.let { render(it) }
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    internal fun render(tile: Tile) {
        val snap = WidgetSnapshotStore(filesDir).read()
        val gesture = QuickLoveStore(this).gesture
        // Uses the same rule as QuickLove.paired: a missing snapshot or one without a pet counts
        // as unpaired.
        val paired = snap?.pet != null

        if (!paired) {
            tile.state = Tile.STATE_UNAVAILABLE
            tile.label = getString(longName(gesture))
            // When unpaired, the pair-first text takes the place the gesture name fills in the
            // paired description.
            tile.contentDescription = getString(R.string.quick_tile_a11y, getString(R.string.quick_pair_first))
        } else {
            tile.state = Tile.STATE_ACTIVE
            val gestureName = getString(longName(gesture))

            tile.label = gestureName
            tile.contentDescription = getString(R.string.quick_tile_a11y, gestureName)
        }

        // Tile subtitles exist from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val made = snap?.made
            // When paired but with no made pet, the subtitle is cleared to null.
            tile.subtitle = when {
                !paired -> getString(R.string.quick_pair_first)
                made != null -> {
                    // Mood is recomputed from the pet state, the current time and the maker
                    // status, so the same snapshot can show a different mood on a later render.
                    val state = made.petState()
                    val semantic = displayMood(state, Instant.now(), made.makerStatus)
                    val moodText = getString(moodLabel(semantic))
                    getString(R.string.quick_tile_subtitle, made.petName, moodText)
                }
                else -> null
            }
        }

        // Without this call the field changes stay on the local Tile object and the system keeps
        // showing the old tile.
        tile.updateTile()
    }
}
