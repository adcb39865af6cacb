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
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import com.selmelio.app.design.Chip
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.Bond
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PartnerStatus
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.Stage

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
            statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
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
                            big = largeFont,
                            onChoose = remember(this@WidgetConfigActivity, row) { { choose(row) } },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Builds the list of pets a widget can be set to and draws each one as a tappable card for
 * choosing one. widgetConfigRows turns a WidgetSnapshot into WidgetConfigRow values.
 * demoConfigRows supplies a fixed set of three instead, and demoBondsOn decides when a debug
 * intent asks for them. ConfigRow draws one card, using ConfigFace for the round portrait and
 * SelectedCheck for the tick on the chosen row. The caller holds which row is selected and decides
 * what onChoose does.
 */
/** The partner row (no bondId) comes first, then one row per bestie; the hue falls back to the pet's own. */
fun widgetConfigRows(snapshot: WidgetSnapshot?): List<WidgetConfigRow> {
    // A null snapshot gives an empty list, not a list holding only the partner row.
    if (snapshot == null) return emptyList()
    // The partner row exists only when the snapshot has a pet; when pet is null, the list holds
    // only besties.
    val partner = snapshot.pet?.let {
        // The card's name and face come from snapshot.made, which can be null even when pet is
        // set; the card then shows its plain label and an egg.
        WidgetConfigRow(bondId = null, kind = Bond.Kind.PARTNER, made = snapshot.made, hue = snapshot.made?.hue ?: it.hue)
    }
    // listOfNotNull drops a missing partner row, so the order is always the partner first and then
    // the besties in snapshot order.
    return listOfNotNull(partner) + snapshot.besties.map { row ->
        WidgetConfigRow(row.bondId, row.kind, row.made, row.made?.hue ?: row.pet.hue)
    }
}

const val EXTRA_DEMO_BONDS = "demoBonds"

const val EXTRA_DEMO_PICK = "demoPick"

/**
 * True only when debug is true and the intent carries demoBonds set to true; with the default
 * debug of false this always returns false.
 */
fun demoBondsOn(intent: Intent, debug: Boolean = false): Boolean =
    debug && intent.getBooleanExtra(EXTRA_DEMO_BONDS, false)

/**
 * Every demo pet shares the same fixed values after the hue; only the name, hue and phase differ.
 */
private fun demoPet(name: String, hue: Hue, phase: PetPhase = PetPhase.HATCHED): WidgetSnapshot.Pet =
    WidgetSnapshot.Pet(
        name, hue, Ears.BUNNY, Gear.NONE, Gear.NONE, null,
        Stage.SQUISH, phase, 80.0, 0L, 12.0, Mood.HAPPY,
        PartnerStatus.AWAKE,
    )

/**
 * Follows the order of widgetConfigRows: the partner row with a null bondId, then two besties with
 * fixed ids. Noodle is an egg, so its card shows the name "Noodle" but draws an egg in BUTTER.
 */
fun demoConfigRows(): List<WidgetConfigRow> = listOf(
    WidgetConfigRow(null, Bond.Kind.PARTNER, demoPet("Bean", Hue.PINK), Hue.PINK),
    WidgetConfigRow("demo-pip", Bond.Kind.BESTIE, demoPet("Pip", Hue.MINT), Hue.MINT),
    WidgetConfigRow("demo-noodle", Bond.Kind.BESTIE, demoPet("Noodle", Hue.BUTTER, PetPhase.EGG), Hue.BUTTER),
)

/**
 * Draws one selectable card. A tap or an accessibility click calls onChoose. When big is true, the
 * face and tick sit above the text; otherwise they sit in one row.
 */
@Composable
private fun ConfigRow(row: WidgetConfigRow, selected: Boolean, big: Boolean, onChoose: () -> Unit) {
    val view = LocalView.current
    val reduceMotion = rememberAnimationsOff()
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // With reduced motion the target stays at 1f, so the card never shrinks; the alpha dimming in
    // graphicsLayer gives the press feedback instead.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed && !reduceMotion) 0.97f else 1f,
        label = "configPress",
    )
    val isPartner = row.kind == Bond.Kind.PARTNER
    val cardLabel = stringResource(if (isPartner) R.string.widget_config_partner else R.string.widget_config_bestie)
    val name = row.made?.petName
    // For example, a partner named Bean gets the partner a11y string formatted with "Bean"; a row
    // with no name falls back to the plain label.
    val cardDescription = name?.let {
        stringResource(
            if (isPartner) R.string.widget_config_partner_a11y else R.string.widget_config_bestie_a11y,
            it,
        )
    } ?: cardLabel
    val borderColor = if (selected) Color(0xFFC9F5DF) else Color.White
    val chipFill = Color(if (isPartner) 0xFFFFE3EE else 0xFFFFF4C8)

    Box(
        modifier = Modifier
            .testTag("widgetConfig_${row.bondId ?: "partner"}")
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
                alpha = if (pressed && reduceMotion) 0.6f else 1f
            }
            .sticker(borderColor, 24.dp, 4.dp)
            .heightIn(min = 88.dp)
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                onChoose()
            }
            .clearAndSetSemantics {
                contentDescription = cardDescription
                this.role = Role.Button
                this.selected = selected
                onClick {
                    onChoose()
                    true
                }
            }
            .padding(12.dp),
    ) {
        // Both layouts share this lambda and pass their own modifier. The chip appears only when
        // there is a name, because without one the label is already the title.
        val meta: @Composable (Modifier) -> Unit = { modifier ->
            Column(modifier = modifier) {
                InkText(name ?: cardLabel, SelmelioType.shout(20f))
                if (name != null) {
                    Spacer(Modifier.height(if (big) 6.dp else 4.dp))
                    Chip(cardLabel, fill = chipFill)
                }
            }
        }
        if (big) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ConfigFace(row, Modifier.size(64.dp))
                    if (selected) SelectedCheck()
                }
                Spacer(Modifier.height(8.dp))
                meta(Modifier.fillMaxWidth())
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ConfigFace(row, Modifier.size(64.dp))
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text the remaining width, which pushes the tick to the
                // right edge.
                meta(Modifier.weight(1f))
                if (selected) {
                    Spacer(Modifier.width(8.dp))
                    SelectedCheck()
                }
            }
        }
    }
}

@Composable
private fun SelectedCheck() {
    val ink = Color(0xFF2B1236)
    Canvas(Modifier.size(28.dp)) {
        val r = size.minDimension / 2f
        drawCircle(Color(0xFF3DDC97), r)
        val ring = 2.5f.dp.toPx()
        // Shrinking the radius by half the ring width keeps the whole stroke inside the canvas.
        drawCircle(ink, r - ring / 2f, style = Stroke(width = ring))
        // The tick's points are laid out on a 24-unit grid; at 28dp, scale is 28dp in pixels
        // divided by 24.
        val scale = size.minDimension / 24f
        drawPath(
            path = Path().apply {
                moveTo(7f * scale, 12.5f * scale)
                lineTo(10.5f * scale, 16f * scale)
                lineTo(17f * scale, 8.5f * scale)
            },
            color = ink,
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

@Composable
private fun ConfigFace(row: WidgetConfigRow, modifier: Modifier) {
    val ink = Color(0xFF2B1236)
    // Only hatched pets are drawn as pets; an egg phase or a null made falls back to drawEgg with
    // the row's hue.
    val made = row.made?.takeIf { it.phase == PetPhase.HATCHED }
    Canvas(modifier) {
        val side = size.minDimension
        val r = side / 2f
        drawCircle(Color(0xFFFFF4C8), r)
        val inset = 6.dp.toPx()
        val diameter = side - inset * 2f
        // The oval is inset 6dp on each side, so a 64dp face gets a 52dp window for its art.
        val clip = Path().apply {
            addOval(Rect(center, diameter / 2f))
        }
        clipPath(clip) {
            if (made != null) {
                // The pet is enlarged 1.3x and moved down 2dp. It always passes Mood.MEH to look
                // and draws calm, so the portrait does not move.
                translate(top = 2.dp.toPx()) {
                    scale(1.3f, 1.3f) {
                        drawPet(made.petState().look(Mood.MEH), 0.0, calm = true)
                    }
                }
            } else {
                // The egg is scaled 0.8 from the top-left corner and shifted by 10% of the side,
                // so it stays centred: 0.1 + 0.8 + 0.1 = 1 side.
                translate(side * 0.1f, side * 0.1f) {
                    scale(0.8f, 0.8f, pivot = Offset.Zero) {
                        drawEgg(row.hue)
                    }
                }
            }
        }
        // This is drawn after the clip, so the ring covers the clipped edge. Its radius is reduced
        // by 1.5dp, half of the 3dp stroke, so the whole stroke stays inside the canvas.
        drawCircle(ink, r - 1.5f.dp.toPx(), style = Stroke(width = 3.dp.toPx()))
    }
}
