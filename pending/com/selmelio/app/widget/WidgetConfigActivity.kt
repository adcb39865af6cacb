/*
 * Lets the user choose which bond a home-screen widget shows, then saves that choice and confirms
 * the widget to the launcher. onCreate checks the configure intent and sets a canceled result
 * first. It then draws the Compose screen and loads the rows and the stored selection off the main
 * thread. Because rows and current are Compose state, the screen redraws when they arrive. A tap
 * goes through choose, which blocks repeats and hands off to finishWith; that method writes the
 * bond, arms the mood alarm and redraws, and only then sets RESULT_OK. Demo mode skips every read
 * and write.
 */
package com.selmelio.app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.ui.Gingham
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant

/**
 * The configure screen for the home-screen widget: pick which pet this widget shows.
 *
 * The list is built once from the widget snapshot. Picking saves the bond, arms the mood
 * alarm (see [MoodAlarm.arm]), then redraws the widget.
 */
class WidgetConfigActivity : ComponentActivity() {

    /** Which bond this widget currently shows, or null while on the summary tile. */
    private var current by mutableStateOf<String?>(null)

    /**
     * Null until loading finishes, so until then only the heading shows. An empty list is never
     * stored here, because onCreate finishes instead.
     */
    private var rows by mutableStateOf<List<WidgetConfigRow>?>(null)
    /**
     * Taken from the snapshot. A stored bond equal to this id is highlighted as the summary tile
     * rather than as a bond row.
     */
    private var coupleId: String? = null
    private var demo = false
    /**
     * Set by the first tap; any tap after that returns early in choose.
     */
    private var saving = false
    /**
     * Read from the intent in onCreate. It stays INVALID_APPWIDGET_ID when the extra is missing,
     * and ownWidget rejects that.
     */
    var widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        // Transparent light-style bars let the gingham background draw behind them; the
        // safe-drawing insets on the column keep the content clear of the bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        widgetId =
            intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID,
            )
        // RESULT_CANCELED unless we explicitly finish with RESULT_OK + the widget id - pressing
        // back (or any actionless exit) must NEVER leave a half-configured widget on the home
        // screen (Android removes widgets whose configure activity returns canceled).
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))

        // Demo is decided before the ownership check, so a demo intent needs no real, bound widget
        // id.
        demo = demoBondsOn(intent)
        if (!demo && !ownWidget()) {
            // No valid widget id, or the id isn't one of our widgets: bail before any read
            // or render.
            finish()
            return
        }

        setContent { WidgetConfigScreen() }
        // Launched after setContent so the screen appears at once while the data loads.
        lifecycleScope.launch {
            if (demo) {
                // Demo fixture: the intent picks the selected row and choose() just
                // finishes - no storage writes.
                current = intent.getStringExtra("demoPick")
                rows = demoConfigRows()
                return@launch
            }
            // The snapshot and the stored bond are read together on the IO dispatcher. cid is null
            // when no snapshot could be read.
            val (built, selected, cid) =
                withContext(WidgetConfigDeps.io) {
                    val snap = WidgetSnapshotStore(filesDir).read()
                    Triple(widgetConfigRows(snap), WidgetBondStore(this@WidgetConfigActivity).bond(widgetId), snap?.coupleId)
                }
            coupleId = cid
            // current is set before rows, so the highlight is already correct on the first frame
            // that shows the list.
            current = selected
            // No bonds to pick from: confirm the widget without storing a bond.
            if (built.isEmpty()) finishWith(null, write = false) else rows = built
        }
    }

    /**
     * The configure intent must name a widget id whose provider is one of this package's
     * widget receivers; anything else is rejected before we read or draw anything.
     */
    private fun ownWidget(): Boolean {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false
        // getAppWidgetInfo gives null for an id that is not bound, and that case counts as not
        // ours.
        val provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)?.provider
            ?: return false
        // Both the package and the class must match. A widget from another package with a matching
        // class name still fails on the package.
        return provider.packageName == packageName &&
            provider.className in setOf(PetWidgetReceiver::class.java.name, PokeWidgetReceiver::class.java.name)
    }

    /**
     * Selecting a row: persist the bond, arm the mood alarm, redraw, and confirm the
     * placement with RESULT_OK carrying the widget id. The write commits before the result
     * is reported.
     */
    private fun choose(row: WidgetConfigRow) {
        if (saving) return // a second tap during the commit must not queue duplicate work
        saving = true
        if (demo) {
            // Demo mode: nothing is stored.
            finish()
            return
        }
        // The launch is tied to the activity's lifecycle, but the NonCancellable block inside
        // finishWith lets the write finish even if that scope is cancelled.
        lifecycleScope.launch {
            finishWith(row.bondId, write = true)
        }
    }

    private suspend fun finishWith(bondId: String?, write: Boolean) {
        // Captured before the context switch, so the IO block works with the application context
        // and the id as they were at the moment of the pick.
        val context = applicationContext
        val id = widgetId
        // Persist, (re)arm and redraw in one NonCancellable block: even if the activity's
        // scope is cancelled, the pick must commit before RESULT_OK goes out so the
        // home-screen tile and the persisted choice agree from first render.
        withContext(NonCancellable + WidgetConfigDeps.io) {
            // write is false only on the empty-rows path, where no bond is stored but the widget
            // is still redrawn and confirmed.
            if (write) {
                WidgetBondStore(context).set(id, bondId)
                // The snapshot is read again here rather than reusing the one from onCreate. A
                // failure in the read or in arming is caught, so it cannot stop the result.
                runCatching {
                    MoodAlarm.arm(context, WidgetSnapshotStore(context.filesDir).read(), Instant.now())
                }
            }
            // A redraw failure is also caught, so RESULT_OK is sent either way.
            runCatching { WidgetConfigDeps.redraw(context, id) }
        }
        // Replaces the RESULT_CANCELED set in onCreate, which keeps the widget on the home screen.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        finish()
    }

    @Composable
    private fun WidgetConfigScreen() {
        // Large font scale switches the rows to their large-font layout.
        val largeFont = LocalDensity.current.fontScale >= 1.5f
        // current == null and current == coupleId both mean the summary tile (no bond) is selected.
        val selectedRow: WidgetConfigRow? =
            rows?.firstOrNull {
                // Example: current is b1 and coupleId is c, so the row whose bondId is b1 is
                // chosen. If current is c or null, the row with a null bondId is chosen. If no row
                // matches, nothing is highlighted.
                if (current != null && current != coupleId) it.bondId == current else it.bondId == null
            }
        Box(Modifier.fillMaxWidth()) {
            Gingham()
            // Scrolling comes before the insets and the padding, so both scroll with the content.
            // On wide screens the column is capped at 480dp and centered at the top of the Box.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 24.dp)
                    .widthIn(max = 480.dp)
                    .align(Alignment.TopCenter),
            ) {
                InkText(
                    stringResource(R.string.widget_pick_a_pet),
                    SelmelioType.shout(30f).copy(textAlign = TextAlign.Center),
                    Modifier.fillMaxWidth().semantics { heading() },
                )
                Spacer(Modifier.height(16.dp))
                Column(Modifier.padding(end = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // selected uses identity, which works because selectedRow comes from this same
                    // list. The click lambda is remembered per row, so it stays the same object
                    // across recompositions.
                    rows?.forEach { row ->
                        ConfigRow(
                            row,
                            selected = row === selectedRow,
                            largeFont = largeFont,
                            onClick = remember(this@WidgetConfigActivity, row) { { choose(row) } },
                        )
                    }
                }
            }
        }
    }
}
