/*
 * Handles a tap on the poke widget: on the IO dispatcher it resolves the widget id, bond target
 * and Api factory and sends the poke, then redraws, delivers and holds. The no-argument
 * constructor, which Glance uses to create the callback, wires the real stores and the widget
 * update.
 */
package com.selmelio.app.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import com.selmelio.app.quick.QuickLove
import com.selmelio.app.visit.GestureDelivery
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.scheduleOutbox
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.GestureKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The one-tap poke on the widget. It sends a [QuickLove] poke to the bond the
 * widget shows, redraws the widget in its sent state, tries to deliver the
 * outbox at once (scheduling the outbox worker when that fails), holds the
 * sent state for [holdMillis] and then redraws it back.
 */
class PokeAction(
    private val apiFor: (Context) -> ((String?) -> Api)?,
    private val redraw: suspend (Context, GlanceId, Boolean) -> Unit,
    private val holdMillis: Long = HOLD_MILLIS,
    private val widgetIdOf: (Context, GlanceId) -> Int? = { _, _ -> null },
) : ActionCallback {

    // apiFor yields null when the secret store holds no session, which stops onAction before
    // anything is sent; redraw bumps REVISION with POKE_SENT before calling update.
    constructor() : this(
        apiFor = { context ->
            val store = SecretStore(context.filesDir, KeystoreKeyProvider())
            store.session?.let { session -> { token: String? -> Api(store, token) } }
        },
        redraw = { context, glanceId, sent ->
            updateAppWidgetState(context, glanceId) { prefs ->
                prefs[PokeWidget.POKE_SENT] = sent
                // A fresh revision makes the widget read its state again.
                prefs[PetWidget.REVISION] = System.nanoTime()
            }
            PokeWidget().update(context, glanceId)
        },
        widgetIdOf = { context, glanceId ->
            GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        },
    )

    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val deliver = withContext(Dispatchers.IO) {
            // A lookup that throws ends the action quietly, while a null id is passed on to
            // WidgetBondStore.bond as it is.
            val widgetId = runCatching { widgetIdOf(context, glanceId) }.getOrElse { return@withContext null }
            val target = PokeTarget.of(WidgetSnapshotStore(context.filesDir).read(), WidgetBondStore(context).bond(widgetId))
                ?: return@withContext null
            // The Api factory is fetched before sending, so without a session no poke is queued
            // and the sent state is never drawn.
            val api = apiFor(context) ?: return@withContext null
            if (!QuickLove.send(context, GestureKind.POKE, target.bondId, target.kind)) return@withContext null
            api
        } ?: return

        redraw(context, glanceId, true)
        // An exception thrown by flush counts as not delivered, so the outbox worker is scheduled
        // instead.
        val delivered = kotlin.runCatching { GestureDelivery.flush(Outbox(context.filesDir), deliver, Dispatchers.IO) }.getOrDefault(false)
        if (!delivered) scheduleOutbox(context) // the poke is queued; the outbox worker delivers it later
        // The hold starts only after flush returns, so a 500 ms flush and the default 2000 ms hold
        // show the sent state for about 2.5 s.
        delay(holdMillis)
        redraw(context, glanceId, false)
    }

    companion object {
        /** How long the sent state stays before the widget is redrawn back. */
        const val HOLD_MILLIS = 2_000L
    }
}
