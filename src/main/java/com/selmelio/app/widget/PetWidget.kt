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
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.selmelio.app.MainActivity
import com.selmelio.app.R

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
                dir, now, store.session != null,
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

/*
 * Draws the home-screen pet widget for a WidgetState at a given size as a Glance composable. It
 * chooses a caption from the height, then hands the size, font scale, caption and state kind to
 * WidgetLayout, whose results set the padding, picture height, text size, line count and whether
 * the pet picture and glow number appear. A WidgetArt backdrop fills the whole box. On top sits a
 * centred column: an optional pet picture, the caption chip, and, for Pet states only, a glow
 * meter. Tapping anywhere opens MainActivity.
 */
/**
 * Shared through chipStyle, so the caption and the glow number use one text colour.
 */
private val ink = ColorProvider(Color(0xFF2B1236))

/** Bold, centred sans-serif text in the ink colour used on the caption chip. */
fun chipStyle(sp: Float): TextStyle = TextStyle(
    color = ink,
    fontSize = sp.sp,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
    fontFamily = FontFamily.SansSerif,
)

/**
 * The size defaults to LocalSize.current, the size Glance is laying out for, and callers may pass
 * another size instead.
 */
@Composable
fun PetWidgetContent(state: WidgetState, size: DpSize = LocalSize.current) {
    val context = LocalContext.current
    // Passed with dp sizes to WidgetArt.backdrop and WidgetArt.meter.
    val density = context.resources.displayMetrics.density
    // Never shrink below the default text scale.
    val fontScale = maxOf(1f, context.resources.configuration.fontScale)
    // Heights under 150 dp get the compact caption. Its flag is true from a font scale of 1.15
    // upwards, so a user scale of 1.2 passes true, while 0.9 is lifted to 1 and passes false.
    val caption = if (size.height < 150.dp) {
        WidgetText.compactCaption(context, state, fontScale >= 1.15f)
    } else {
        WidgetText.caption(context, state)
    }
    // The caption is built first because WidgetLayout takes it as input. The last two arguments
    // mark the Pet and Loading states.
    val layout = WidgetLayout.of(
        size.width.value,
        size.height.value,
        fontScale,
        caption,
        state is WidgetState.Pet,
        state == WidgetState.Loading,
    )

    val backdrop = WidgetArt.backdrop(size.width.value, size.height.value, density, state)

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .semantics {
                // Screen readers get this one description for the whole widget, since every inner
                // image sets its contentDescription to null.
                contentDescription = WidgetText.description(context, state)
            }
            .clickable(
                actionStartActivity(
                    Intent(context, MainActivity::class.java),
                ),
            ),
    ) {
        // Declared first so it sits behind the column, and FillBounds stretches it to the box with
        // no regard for aspect ratio.
        Image(
            provider = ImageProvider(backdrop),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(
                    start = 12.dp,
                    top = 10.dp,
                    end = 17.dp,
                    bottom = layout.padBottom.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The picture is skipped when WidgetArt returns null or the layout hides it, and the 4
            // dp spacer only follows a shown picture.
            val pet = WidgetArt.picture(state, layout.petDp)?.takeIf { layout.showPet }
            if (pet != null) {
                Image(
                    provider = ImageProvider(pet),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .height(layout.petDp.dp),
                    // Fit keeps the whole picture visible inside the box.
                    contentScale = ContentScale.Fit,
                )
                Spacer(GlanceModifier.height(4.dp))
            }

            // Text size and line count come from the layout, so a long caption is cut at
            // layout.lines.
            Box(
                modifier = GlanceModifier
                    .background(ImageProvider(R.drawable.widget_chip))
                    .padding(horizontal = layout.padH.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = caption,
                    style = chipStyle(layout.textSp),
                    maxLines = layout.lines,
                )
            }

            // The smart cast to Pet lets state.glow be read, and other states show no meter or
            // number.
            if (state is WidgetState.Pet) {
                Spacer(GlanceModifier.height(4.dp))
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // defaultWeight lets the meter take whatever width the optional number leaves.
                    // The image is drawn at layout.meterWidthDp by 12 and stretched by FillBounds
                    // to fit.
                    Image(
                        provider = ImageProvider(
                            WidgetArt.meter(layout.meterWidthDp, 12f, density, state.glow),
                        ),
                        contentDescription = null,
                        modifier = GlanceModifier.defaultWeight().height(12.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                    // The number uses the caption's style, right-aligned.
                    if (layout.showNumber) {
                        Spacer(GlanceModifier.width(6.dp))
                        Text(
                            text = state.glow.toString(),
                            style = chipStyle(layout.textSp)
                                .copy(textAlign = TextAlign.End),
                        )
                    }
                }
            }
        }
    }
}
