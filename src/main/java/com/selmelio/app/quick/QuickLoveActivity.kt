/*
 * Handles a shortcut intent by reading a gesture's raw string from EXTRA_GESTURE and parsing it
 * with GestureKind.fromRaw. For a member of QUICK_CHOICES it sends through QuickLove when paired,
 * or it toasts and opens MainActivity when not. It never shows its own UI: onCreate always ends in
 * finish(), whichever branch ran.
 */
package com.selmelio.app.quick

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.selmelio.app.MainActivity
import com.selmelio.app.R
import com.selmelio.core.model.GestureKind

// ─── Launcher shortcut activity ────────────────────────────────────────────────

/**
 * Shortcut entry point.
 *
 * Routing logic:
 *   - If the GestureKind is a QUICK_CHOICE and the app is paired →
 *     send in-process (append to outbox + kick flusher), finish.
 *   - If NOT paired → show a toast and open MainActivity so the user can pair first.
 *   - Unknown gesture → finish.
 *
 * The intent carries the gesture raw string under EXTRA_GESTURE.
 */
class QuickLoveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val gestureRaw = intent?.getStringExtra(EXTRA_GESTURE)
        // A missing extra or an unparseable string gives null and falls through to finish with no
        // feedback.
        val kind = gestureRaw?.let { GestureKind.fromRaw(it) }

        if (kind != null && kind in QUICK_CHOICES) {
            // Pairing is checked here so the unpaired case can route to MainActivity; send repeats
            // the check and may still return false, and then no toast is shown.
            if (QuickLove.paired(this)) {
                val ok = QuickLove.send(this, kind)
                if (ok) {
                    QuickLove.sentToast(this, kind)
                }
            } else {
                // Not paired — hand off to MainActivity so the user can pair first.
                Toast.makeText(
                    applicationContext,
                    R.string.quick_pair_first_toast,
                    Toast.LENGTH_SHORT,
                ).show()
                // FLAG_ACTIVITY_NEW_TASK lets MainActivity start in its own task, because this
                // activity finishes straight after.
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        // Unknown gesture → no-op

        // Short-lived trampoline: finish immediately after handing off.
        finish()
    }

    companion object {
        /**
         * Shortcut intents store GestureKind.raw under this key.
         */
        const val EXTRA_GESTURE: String = "gesture"
    }
}
