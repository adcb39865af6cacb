/*
 * Registers a broadcast receiver for [CARD_CHOSEN] for as long as a composable stays composed.
 */
package com.selmelio.app.share

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * The action of the broadcast [CardChosenReceiver] listens for.
 */
const val CARD_CHOSEN = "com.selmelio.app.CARD_CHOSEN"

/** Hears [CARD_CHOSEN] for as long as [onChosen] stays the one that should be called. */
@Composable
fun CardChosenReceiver(onChosen: () -> Unit) {
    val context = LocalContext.current
    // Holds the newest [onChosen], so a new lambda passed on recomposition is called without
    // registering the receiver again.
    val latest = rememberUpdatedState(onChosen)
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                latest.value()
            }
        }
        // The receiver is not exported, so other apps cannot deliver this action to it.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(CARD_CHOSEN),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Unregistering runs when the composable leaves or the context changes. A failure there is
        // swallowed, so disposal never throws.
        onDispose { runCatching { context.unregisterReceiver(receiver) } }
    }
}
