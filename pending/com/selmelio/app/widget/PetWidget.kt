/*
 * Supplies a home-screen widget built with Glance that draws a pet from state cached on disk.
 * provideGlance first re-arms the mood alarm and loads that state on the IO dispatcher. If the
 * state is still Loading, it requests a refresh, then renders. After that, each change to the
 * REVISION key in the widget's Glance state reloads the state through load. The state comes from
 * the stored snapshot, whether a session exists, the last side-by-side record and the bond pinned
 * to the widget.
 */
package com.selmelio.app.widget

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import com.selmelio.app.home.GearCache
import com.selmelio.app.nearby.PrefsSideBySideStore
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.rules.SideBySideCuddle
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The dynamic mood-pet home-screen widget. Renders from [WidgetSnapshotStore]. */
class PetWidget : GlanceAppWidget() {

    /**
     * Exact mode composes the content for the widget's actual size instead of a fixed set of
     * sizes.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // If the id lookup throws, widgetId is null, and the bond lookup in load receives null.
        val widgetId = runCatching { GlanceAppWidgetManager(context).getAppWidgetId(id) }.getOrNull()
        val first = withContext(Dispatchers.IO) {
            // Re-arm the mood alarm from the stored snapshot; a failure must not block the widget.
            runCatching {
                MoodAlarm.arm(context, WidgetSnapshotStore(context.filesDir).read(), Instant.now())
            }
            load(context, widgetId)
        }
        // A Loading result asks for an immediate refresh. Loading is still what gets drawn until a
        // new nonzero revision arrives.
        if (first == WidgetState.Loading) {
            refreshWidgetNow(context)
        }
        provideContent {
            val revision = currentState<Preferences>()[REVISION] ?: 0L
            // remember keeps the state across recompositions. Starting from the first load means
            // the first frame needs no second disk read.
            var state by remember { mutableStateOf(first) }
            // Revision 0 means no refresh has happened yet, so the state loaded above is current.
            LaunchedEffect(revision) {
                if (revision != 0L) {
                    // Each new nonzero revision runs load again on the IO dispatcher and replaces
                    // the drawn state.
                    state = withContext(Dispatchers.IO) { load(context, widgetId) }
                }
            }
            PetWidgetContent(state)
        }
    }

    /**
     * load gathers its inputs from the Context and the files directory. stateFrom takes those
     * inputs as parameters, so the step from snapshot to state can run without a Context.
     */
    companion object {
        /** Revision counter in the widget's Glance state; a new value reloads the rendered state. */
        val REVISION: Preferences.Key<Long> = longPreferencesKey("selmelio.widget.revision")

        /** Reads the cached widget state. */
        fun load(context: Context, widgetId: Int? = null, now: Instant = Instant.now()): WidgetState {
            val dir = context.filesDir
            // A new SecretStore is built on every load. Whether it holds a session decides the
            // signedIn flag below.
            val store = SecretStore(dir, KeystoreKeyProvider())
            // Re-read the persisted gear into memory.
            val api = Api(store)
            GearCache(api, dir).load()
            return stateFrom(
                dir, now, store.getSession() != null,
                PrefsSideBySideStore(context).record(), WidgetBondStore(context).bond(widgetId),
            )
        }

        /**
         * The widget state from the on-disk snapshot, the last side-by-side cuddle record and
         * the bond pinned to this widget instance.
         */
        fun stateFrom(
            dir: File,
            now: Instant,
            signedIn: Boolean,
            record: SideBySideCuddle.Record? = null,
            bondId: String? = null,
        ): WidgetState = WidgetState.from(
            WidgetSnapshotStore(dir).read(), now, signedIn,
            bondId = bondId, record = record,
        )
    }
}
