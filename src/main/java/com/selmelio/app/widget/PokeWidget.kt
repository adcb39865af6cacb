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
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.Text
import com.selmelio.core.model.GestureKind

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
            PokeWidgetContent(state.value.copy(sent = pokeSent))
        }
    }

    companion object {
        /** Whether a poke was sent; the composition overlays it onto the loaded state. */
        val POKE_SENT: Preferences.Key<Boolean> = booleanPreferencesKey("selmelio.widget.pokeSent")

        /** Reads the snapshot and maps it to display state for the given widget; the caller overlays the poke-sent flag. */
        internal fun load(context: Context, widgetId: Int? = null, now: Instant = Instant.now()): PokeWidgetState {
            val store = SecretStore(context.filesDir, KeystoreKeyProvider())
            GearCache(Api(store), context.filesDir).load()
            val snapshot = WidgetSnapshotStore(context.filesDir).read()
            // Any non-null session in the secret store counts as signed in.
            val signedIn = store.session != null
            val bondId = WidgetBondStore(context).bond(widgetId)
            // Callers can pass a fixed now to control the time used for the mapping; otherwise it
            // is the time of the call.
            return PokeWidgetState.from(snapshot, now, signedIn, bondId)
        }
    }
}

/*
 * Renders the Poke widget tile with Glance. With no poke button it shows only the pet card.
 * Otherwise a gingham backdrop covers the whole tile, and a row splits it into a fixed-width card
 * column and a clickable poke button that fills the rest. PokeLayout.of turns the tile size, font
 * scale and label into the card width, button width, icon size, text size and line count, and
 * every element below reads from that one result. Tapping the button runs PokeAction as a
 * callback, and state.sent picks both the label and the button art.
 */
@Composable
internal fun PokeWidgetContent(state: PokeWidgetState) {
    val context = LocalContext.current
    val widgetSize = LocalSize.current
    val poke = state.poke
    // Without a poke button the tile shows just the pet card.
    if (poke == null) {
        PetWidgetContent(state.card, widgetSize)
        return
    }
    // Density goes to every WidgetArt call along with the dp sizes.
    val density = context.resources.displayMetrics.density
    // Font scale is clamped to at least 1, so a reduced system font such as 0.85 is sized as 1 and
    // never gives the label less room than default text.
    val fontScale = maxOf(1f, context.resources.configuration.fontScale)
    // The label is built before the layout because PokeLayout sizes the text and line count around
    // this exact string.
    val label = PokeText.label(context, state.sent)
    val layout = PokeLayout.of(widgetSize.width.value, widgetSize.height.value, fontScale, label)
    // One backdrop spans the whole tile behind both the card and the button.
    Box(modifier = GlanceModifier.fillMaxSize()) {
        Image(
            provider = ImageProvider(WidgetArt.gingham(widgetSize.width.value, widgetSize.height.value, density)),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = GlanceModifier.width(layout.cardW.dp).fillMaxHeight(),
            ) {
                // The card is given the column width and the full tile height, not the whole
                // widget size, so it lays out for its narrower slot.
                PetWidgetContent(state.card, DpSize(layout.cardW.dp, widgetSize.height))
            }
            // The button takes whatever width remains after the card via defaultWeight. Its
            // semantics description is the only accessible text here, since all the images pass a
            // null description.
            Box(
                modifier = GlanceModifier
                    .defaultWeight()
                    .fillMaxHeight()
                    .semantics { contentDescription = PokeText.description(context, poke, state.sent) }
                    .clickable(actionRunCallback<PokeAction>()),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    provider = ImageProvider(
                        WidgetArt.pokeButton(layout.buttonW, widgetSize.height.value, density, state.sent),
                    ),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                Column(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        // Uneven insets fit the icon and label to the button art.
                        .padding(start = 9.dp, top = 12.dp, end = 14.dp, bottom = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A zero icon size from the layout drops both the icon and its 4dp spacer, so
                    // no empty gap sits above the label.
                    if (layout.iconDp > 0f) {
                        Image(
                            provider = ImageProvider(WidgetArt.gestureIcon(GestureKind.POKE, layout.iconDp, density)),
                            contentDescription = null,
                            modifier = GlanceModifier.size(layout.iconDp.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(modifier = GlanceModifier.height(4.dp))
                    }
                    // Line count and text size both come from the layout computed for this label.
                    Text(
                        text = label,
                        maxLines = layout.lines,
                        style = chipStyle(layout.textSp),
                        modifier = GlanceModifier.padding(vertical = 2.dp),
                    )
                }
            }
        }
    }
}
