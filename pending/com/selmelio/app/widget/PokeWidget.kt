/*
 * Builds the poke widget's display state from files in app storage and renders it with Glance.
 * provideGlance resolves the platform widget id and loads the first state on the IO dispatcher.
 * Inside the composition, it reloads whenever PetWidget's REVISION value changes and lays the
 * POKE_SENT flag over whatever was loaded. load is the one path from stored data to a
 * PokeWidgetState, used both for the first publish and for every reload.
 */
package com.selmelio.app.widget

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import com.selmelio.app.home.GearCache
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant

/** The poke widget, backed by the shared [WidgetSnapshotStore]. */
class PokeWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // If the id lookup fails, the id is null, and load still runs with that null instead of
        // aborting.
        val appWidgetId = runCatching { GlanceAppWidgetManager(context).getAppWidgetId(id) }.getOrNull()
        // Re-arm the mood alarm (best effort) and load off the main thread.
        val initial = withContext(Dispatchers.IO) {
            // Any failure while arming the alarm is swallowed, so the widget still loads.
            runCatching {
                MoodAlarm.arm(context, WidgetSnapshotStore(context.filesDir).read(), Instant.now())
            }
            load(context, appWidgetId)
        }
        // First publish can resolve to Loading; kick an immediate refresh.
        if (initial.card == WidgetState.Loading) refreshWidgetNow(context)
        provideContent {
            // A missing value reads as 0, for which the effect skips its reload, so the first
            // composition keeps the initial state.
            val revision = currentState(PetWidget.REVISION) ?: 0L
            val pokeSent = currentState(POKE_SENT) ?: false
            // remember keeps the loaded state across recompositions, and the initial value is used
            // only the first time.
            val state = remember { mutableStateOf(initial) }
            // Re-load off the main thread whenever the pet widget's revision changes.
            LaunchedEffect(revision) {
                if (revision != 0L) {
                    state.value = withContext(Dispatchers.IO) { load(context, appWidgetId) }
                }
            }
            // The poke flag is applied at render time, so toggling it needs no reload.
            PokeWidgetContent(state.value.copy(pokeSent = pokeSent))
        }
    }

    companion object {
        /** Whether a poke was sent; the composition overlays it onto the loaded state. */
        val POKE_SENT: Preferences.Key<Boolean> = booleanPreferencesKey("selmelio.widget.pokeSent")

        /** Reads the snapshot and maps it to display state for the given widget; the caller overlays the poke-sent flag. */
        fun load(context: Context, widgetId: Int? = null, now: Instant = Instant.now()): PokeWidgetState {
            val store = SecretStore(context.filesDir, KeystoreKeyProvider())
            GearCache(Api(store), context.filesDir).load()
            val snapshot = WidgetSnapshotStore(context.filesDir).read()
            // Any non-null session in the secret store counts as signed in.
            val signedIn = store.session != null
            val embedding = WidgetBondStore(context).bond(widgetId)
            // Callers can pass a fixed now to control the time used for the mapping; otherwise it
            // is the time of the call.
            return PokeWidgetState.from(snapshot, now, signedIn, embedding)
        }
    }
}
