/*
 * Turns the mood alarm broadcast into MoodAlarm.fire plus a widget refresh, keeping the broadcast
 * pending across both.
 */
package com.selmelio.app.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant

/**
 * Receives the alarm scheduled by [MoodAlarm]: fires it, then refreshes the
 * widgets.
 *
 * `goAsync` keeps the broadcast alive until the widget update calls finish().
 */
class WidgetAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = goAsync()
        // The application context is used because this receiver's context can end before the async
        // work completes.
        MoodAlarm.fire(context.applicationContext, Instant.now()) {
            // finish is called only in the update's completion callback.
            AndroidWidgets.updateWidgets(it) { result.finish() }
        }
    }
}
