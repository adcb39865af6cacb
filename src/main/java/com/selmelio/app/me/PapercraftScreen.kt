/*
 * Builds and hosts a dialog for printing a papercraft sheet of a couple's two pets. A composable
 * remembers one PapercraftModel per set of layout-relevant pet fields and wires it to a cache
 * directory, a font, a PDF chooser, a printer and a counting callback. The model is started when
 * it enters composition and disposed when it leaves or is replaced. The dialog reads the model's
 * state into PaperDialogBody and routes each user action back to a model method, while a
 * chooser-result receiver reports to chosen().
 */
package com.selmelio.app.me

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.res.ResourcesCompat
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.share.CardChosenReceiver
import com.selmelio.app.share.CardFiles
import com.selmelio.app.share.ChooserCardLauncher
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetState
import com.selmelio.core.zine.PaperMood
import com.selmelio.core.zine.PapercraftGeometry
import com.selmelio.core.zine.PapercraftLayout
import com.selmelio.core.zine.ZinePaper
import com.selmelio.core.zine.drawPapercraftPage
import com.selmelio.core.zine.forPets
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

internal const val PAPER_PREVIEW_TAG = "paper-preview"
internal const val PAPER_SMUDGED_TAG = "paper-smudged"

/**
 * Yields one entry per pet, in order, so indexes stay aligned with pets; the entry is null when
 * the name is empty, the pet is locked or its design is unknown.
 */
internal fun paperNames(pets: List<PetState>): List<String?> =
    pets.map { it.design.name.takeIf { e -> e.isNotEmpty() && !it.isLocked && it.isDesignKnown } }

/**
 * Each pet contributes every field the layout reads, including its RADIANT look, so a change to
 * any of them gives a different key and a new model.
 */
internal fun paperKey(pets: List<PetState>): List<Any?> = pets.map {
    listOf(
        it.id,
        it.phase,
        it.design.hue,
        it.design.name,
        it.look(Mood.RADIANT),
        it.isLocked,
        it.isDesignKnown,
    )
}

@Composable
internal fun rememberPapercraftModel(
    pets: List<PetState>,
    count: () -> Unit,
    initial: PaperMood = PaperMood.RADIANT,
    demoFail: Boolean = false,
): PapercraftModel {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model outlives recompositions, so it reads count through this state holder to always
    // call the newest callback without being rebuilt.
    val countLatest = rememberUpdatedState(count)
    // Country code passed to the layout, read once.
    val country = remember { Locale.getDefault().country }
    val font = remember(context) { ResourcesCompat.getFont(context, R.font.bagel_fat_one_regular) }
    // Opens the written PDF through a chooser.
    val openViewer = remember(context) { ChooserCardLauncher(context, "application/pdf") }
    // Keyed on what the layout depends on, so the model is only rebuilt when that changes.
    val pdfKey = paperKey(pets)
    // Everything captured here, including pets and country, is fixed for the model's lifetime;
    // only a new pdfKey brings in fresh values.
    val model = remember(pdfKey) {
        PapercraftModel(
            pets,
            paperNames(pets),
            country,
            scope,
            Dispatchers.Default,
            CardFiles(context.cacheDir),
            { mood: PaperMood ->
                val layout = PapercraftLayout.forPets(pets, mood, country)
                PaperPrepared(layout, PapercraftGeometry.build(layout, mood))
            },
            realPaperWriter(font),
            openViewer::open,
            PlatformPaperPrinter(context),
            { countLatest.value() },
            initial,
            demoFail,
        )
    }
    // Keyed on the model, so when pdfKey changes the old model is disposed before the new one is
    // started.
    DisposableEffect(model) {
        model.start()
        onDispose { model.dispose() }
    }
    return model
}

@Composable
internal fun PapercraftScreen(couple: CoupleState, count: () -> Unit, onClose: () -> Unit) {
    PapercraftContent(
        rememberPapercraftModel(listOf(couple.myPet, couple.theirPet), count),
        onClose,
    )
}

@Composable
internal fun PapercraftContent(
    model: PapercraftModel,
    onClose: () -> Unit,
    scrollToControls: Boolean = false,
) {
    // Remembered so the receiver gets the same lambda instance across recompositions until the
    // model changes.
    val onChosen = remember(model) { { model.chosen() } }
    CardChosenReceiver(onChosen)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PapercraftContentBody(onClose, scrollToControls, model)
    }
}

/*
 * Renders the papercraft screen from one PapercraftModel, a close callback and a scroll-reset
 * flag. The model's isEmpty picks either an empty card or the preview, mood chips and controls,
 * each of which gets the same model. The model's failed flag and resetScroll relaunch a scroll
 * effect. The animations-off flag and the large-font check are computed once and passed down, so
 * every section reacts to them the same way.
 */

/**
 * The papercraft screen's content: a gingham backdrop, a close button in the top-end corner, and a
 * scrolling column with the centered title and note, followed by either the empty card or the
 * preview, mood chips and controls.
 */
@Composable
internal fun PapercraftContentBody(
    onClose: () -> Unit,
    resetScroll: Boolean,
    model: PapercraftModel,
) {
    // Registered disabled, so system back is not intercepted here.
    BackHandler(enabled = false, onBack = { onClose() })
    // Read once and shared by the close button, the note's tilt, the preview, the chips and the
    // controls, so all of them switch motion off together.
    val animationsOff = rememberAnimationsOff()

    // Large accessibility font scales let the mood chips and controls adapt their layout.
    val isLargeFont = LocalDensity.current.fontScale >= 1.5f

    // Box draws its children in order, so the gingham comes first and stays beneath everything.
    // The column keeps the TopStart default, and the close button overrides it with align(TopEnd).
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Pink gingham backdrop behind the whole screen.
        Gingham(
            base = Color(0xFFFFE3EE),
            stripe = Color(0xFFFF5FA2).copy(alpha = 0.12f),
            cell = 24.dp,
        )

        // The close button pins to the top-end corner, inside the safe-drawing insets.
        CloseButton(
            onClose = onClose,
            off = animationsOff,
            modifier =
                Modifier
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(top = 12.dp, end = 16.dp)
                    .align(Alignment.TopEnd),
        )

        // Scrolling keeps every card reachable; the effect reruns when `resetScroll` or the
        // model's failure state changes.
        val scroll = rememberScrollState()
        // The effect is cancelled and relaunched whenever either key changes, and it also runs on
        // first composition. model.failed is only a key and is not passed to papercraftScrollToControls.
        LaunchedEffect(resetScroll, model.failed) { papercraftScrollToControls(resetScroll, scroll) }
        // The insets padding comes before verticalScroll, so the insets stay outside the scrolled
        // area. The padding after it belongs to the scrolled content, so the 56 dp top gap scrolls
        // away with the content, while the close button stays 12 dp below the same inset edge.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    // Clear the system bars, then own the bounded content viewport.
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .verticalScroll(scroll)
                    .padding(
                        start = 16.dp,
                        top = 56.dp,
                        end = 16.dp,
                        bottom = 24.dp,
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // widthIn caps the width before fillMaxWidth fills it. On a 360 dp screen, 328 dp
            // remains after the 16 dp side paddings and the column fills all of it. On an 800 dp
            // screen it stops at 440 dp and the outer column centers it.
            Column(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header: centered title and a slightly rotated note beneath it.
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Marking the title as a heading lets screen readers jump to it.
                    InkText(
                        text = stringResource(R.string.paper_title),
                        style = SelmelioType.shout(30f).copy(textAlign = TextAlign.Center),
                        modifier = Modifier.semantics { heading() },
                    )
                    // graphicsLayer rotation only changes drawing, so the -2 degree tilt leaves
                    // the 2 dp header spacing and the layout width unchanged.
                    InkText(
                        text = stringResource(R.string.paper_note),
                        style =
                            SelmelioType.hand(21f).copy(
                                color = Color(0xFF2B1236).copy(alpha = 0.7f),
                                textAlign = TextAlign.Center,
                            ),
                        modifier =
                            Modifier
                                // Tilted unless animations are off; the note is hidden from
                                // accessibility services.
                                .graphicsLayer { rotationZ = if (animationsOff) 0f else -2f }
                                .clearAndSetSemantics {},
                    )
                }

                // isEmpty is read during composition, so when it changes, this branch recomposes
                // and swaps the whole section below the header.
                if (model.isEmpty) {
                    EmptyCard()
                } else {
                    // Preview, MoodChips and Controls stack top to bottom with the 16 dp spacedBy
                    // gap between them, and all three read the same model instance.
                    Preview(model, animationsOff)

                    // The chips and the controls both take isLargeFont, which is true from a font
                    // scale of 1.5 upward.
                    MoodChips(model, animationsOff, isLargeFont)

                    Controls(model, animationsOff, isLargeFont)
                }
            }
        }
    }
}

/*
 * Draws a 44dp round close control with an offset shadow circle and a centred cross, and calls
 * onClose when clicked.
 */

// The close button: a round, pressable control drawn with a cross, which shrinks
// slightly while it is pressed.
@Composable
fun CloseButton(
    onClose: () -> Unit,
    off: Boolean,
    modifier: Modifier = Modifier,
) {
    // The press-scale effect is skipped when `off` is set.
    val interaction = remember { MutableInteractionSource() }
    // Follows the same interaction source given to clickable; with indication null, the scale
    // below is the only visual press feedback.
    val isPressed by interaction.collectIsPressedAsState()
    val border = Color(0xFF2B1236)
    // The same string serves as the click label and the content description, so assistive tools
    // announce one name.
    val description = stringResource(R.string.close)
    Box(
        modifier = modifier
            .size(44.dp)
            .graphicsLayer {
                // graphicsLayer comes before drawBehind, so the shadow, the white face and the
                // cross all scale together.
                val s = if (isPressed && !off) 0.92f else 1f
                scaleX = s
                scaleY = s
            }
            .drawBehind {
                // This comes before clip, so the circle is not cut: on a 44dp box r is 22dp and
                // the circle is centred 3dp right and 3dp down, showing as a crescent at the lower
                // right of the white face.
                val r = size.minDimension / 2f
                val center = this.center
                drawCircle(color = border, radius = r, center = center + Offset(3.dp.toPx(), 3.dp.toPx()))
            }
            .clip(CircleShape)
            .background(Color.White)
            .border(3.dp, border, CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = description,
                onClick = onClose,
            )
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        // The cross has its semantics cleared, so the Box's description is the only one reported.
        Canvas(
            modifier = Modifier
                .size(44.dp)
                .clearAndSetSemantics {},
        ) {
            // 16 and 28 lie 6dp either side of the 22dp centre of the 44dp canvas, so each stroke
            // spans 12dp and the cross is centred.
            val a = 16.dp.toPx()
            val b = 28.dp.toPx()
            val sw = 3.dp.toPx()
            drawLine(border, Offset(a, a), Offset(b, b), sw, StrokeCap.Round)
            drawLine(border, Offset(b, a), Offset(a, b), sw, StrokeCap.Round)
        }
    }
}

/*
 * Builds a private composable card that stacks an egg drawing above a message string, styled with
 * the app's sticker modifier and hand-lettered type.
 */

// The empty-state card: a rounded sticker panel holding an egg drawing
// and a centred message, read by accessibility services as one node.
@Composable
private fun EmptyCard() {
    // Modifier order matters: sticker comes before padding, so the 16 dp inset sits inside the
    // drawn border; heightIn keeps the card at least 220 dp tall, and spacedBy with
    // CenterVertically centres both children within any spare height.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 220.dp)
            .sticker(Color.White, 20.dp, line = 5.dp)
            .padding(16.dp)
            .semantics(mergeDescendants = true) { }, verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clearing the canvas semantics leaves the drawing with no accessibility content, so the
        // merged card node carries only the message text.
        Canvas(Modifier.size(120.dp).clearAndSetSemantics { }) { drawEgg(Hue.PINK) }
        // copy keeps the rest of the hand style and overrides only alignment, so wrapped lines
        // stay centred.
        InkText(
            stringResource(R.string.paper_empty),
            SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
        )
    }
}

/*
 * Renders a preview card for a PapercraftModel. It reads the model's names, mood, paper size and
 * prepared page to build an accessible label and size the card. A spinner shows while prepared is
 * null, and AnimatedContent swaps in the drawn page once it arrives. The off flag removes the tilt
 * and uses a plainer, shorter animation.
 */

// Draws the paper preview: a labelled, sticker-framed box (tilted unless `off`) that
// animates between the loading spinner and the rendered papercraft page.
@Composable
private fun Preview(model: PapercraftModel, off: Boolean) {
    val names = model.names
    val label = when {
        // Names appear in the label only when the list holds exactly two non-null entries;
        // otherwise a name-free string chosen by mood is used, which keeps the later !! accesses
        // from failing.
        names.size != 2 || names[0] == null || names[1] == null ->
            stringResource(if (model.mood == PaperMood.RADIANT) R.string.paper_preview_radiant else R.string.paper_preview_gremlin)

        model.mood == PaperMood.RADIANT -> stringResource(R.string.paper_preview_names_radiant, names[0]!!, names[1]!!)
        else -> stringResource(R.string.paper_preview_names_gremlin, names[0]!!, names[1]!!)
    }
    // The font is loaded once per Context and reused across recompositions instead of being
    // fetched on every pass.
    val typeface = LocalContext.current.let { ctx ->
        remember(ctx) {
            ResourcesCompat.getFont(ctx, R.font.bagel_fat_one_regular)
        }
    }
    // The letter flag picks LETTER or A4, and aspect is that page's height divided by its width.
    val size = if (model.letter) ZinePaper.LETTER.size else ZinePaper.A4.size
    val aspect = (size.height / size.width).toFloat()
    Box(
        Modifier
            .widthIn(max = 360.dp)
            .fillMaxWidth()
            .graphicsLayer { rotationZ = if (off) 0f else -1f }
            .sticker(Color.White, 18.dp, 3.dp)
            .padding(10.dp)
            .aspectRatio(aspect)
            .testTag("paper-preview")
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Image
            },
        contentAlignment = Alignment.Center,
    ) {
        AnimatedContent(
            targetState = model.prepared,
            transitionSpec = {
                if (off) {
                    // With off set, a plain 200 ms crossfade is used; otherwise the incoming page
                    // fades in over 280 ms while growing from 96% scale.
                    fadeIn(tween(200)) togetherWith fadeOut(tween(200))
                } else {
                    (fadeIn(tween(280, easing = FastOutSlowInEasing)) +
                        scaleIn(tween(280, easing = FastOutSlowInEasing), initialScale = 0.96f)) togetherWith
                        fadeOut(tween(280))
                }
            },
            label = "paper-page",
        ) { prepared ->
            if (prepared == null) {
                // The spinner's own semantics are cleared because the outer box already reports
                // the label as a single image.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    InkSpinner(28.dp, modifier = Modifier.clearAndSetSemantics { })
                }
            } else {
                Canvas(Modifier.fillMaxSize()) {
                    // Uniform scale from page units to pixels, so the page fills the canvas width
                    // and keeps its proportions; for example, a 300 px canvas and a 600-unit page
                    // give 0.5.
                    val scale = this.size.width / prepared.layout.page.width.toFloat()
                    val canvas = drawContext.canvas
                    val previousSize = drawContext.size
                    canvas.save()
                    // The finally block undoes the scale transform and restores the saved draw
                    // size even if page drawing throws, so later drawing on this canvas is
                    // unaffected.
                    try {
                        drawContext.transform.scale(scale, scale, Offset.Zero)
                        drawPapercraftPage(prepared.layout, prepared.geometry, model.names.map { it.orEmpty() }, typeface)
                    } finally {
                        canvas.restore()
                        drawContext.size = previousSize
                    }
                }
            }
        }
    }
}

/*
 * Shows two radio-style chips for picking a paper mood on a PapercraftModel. MoodChips wraps them
 * in one labelled selectable group and stacks them in a column or wraps them in a row. Each
 * MoodChip works out its selection from model.mood, animates its fill colour, and dims and
 * disables itself while model.busy is true. Tapping a chip calls model.select, so all selection
 * state lives in the model.
 */

@Composable
private fun MoodChips(model: PapercraftModel, off: Boolean, large: Boolean) {
    val groupLabel = stringResource(R.string.paper_mood)
    // selectableGroup together with a group description lets screen readers announce the chips as
    // one radio set. Because mergeDescendants is false, each chip can still be focused on its own.
    val group = Modifier
        .fillMaxWidth()
        .selectableGroup()
        .semantics(mergeDescendants = false) { contentDescription = groupLabel }
    // The lambda takes a modifier so the same two chips can be placed in either layout. Both chips
    // get that same modifier.
    val chips: @Composable (Modifier) -> Unit = { m ->
        MoodChip(
            PaperMood.RADIANT,
            stringResource(R.string.paper_radiant),
            model,
            off,
            large,
            m,
        )
        MoodChip(
            PaperMood.GREMLIN,
            stringResource(R.string.paper_gremlin),
            model,
            off,
            large,
            m,
        )
    }
    // Large layouts stack the chips full width; otherwise they wrap in a centred row.
    if (large) {
        Column(group, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // In the column, each chip stretches to the full width.
            chips(Modifier.fillMaxWidth())
        }
    } else {
        FlowRow(
            group,
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // In the row, chips size to their labels.
            chips(Modifier)
        }
    }
}

/**
 * Draws the hard ink shadow behind a selected mood chip, 3 dp down and to the right, in the chip's
 * own shape; an unselected chip draws nothing here.
 */
private fun moodChipDrawBehind(selected: Boolean, ink: Color, large: Boolean, scope: DrawScope) {
    if (!selected) return
    with(scope) {
        val lift = 3.dp.toPx()
        // Large chips have fixed 18 dp corners; the pill's corners are half its height.
        val radius = if (large) 18.dp.toPx() else size.height / 2f
        drawRoundRect(ink, topLeft = Offset(lift, lift), size = size, cornerRadius = CornerRadius(radius, radius))
    }
}

@Composable
private fun MoodChip(
    mood: PaperMood,
    label: String,
    model: PapercraftModel,
    off: Boolean,
    large: Boolean,
    modifier: Modifier,
) {
    // The chip keeps no local selection state, so after each recomposition it shows exactly what
    // the model holds.
    val selected = model.mood == mood
    val ink = Color(0xFF2B1236)
    // RoundedCornerShape(50) means 50 percent corners, which makes a pill shape. Large chips use
    // fixed 18dp corners instead.
    val shape = if (large) RoundedCornerShape(18.dp) else RoundedCornerShape(50)
    val fillTarget = if (selected) Color(0xFFFFD23F) else Color.White
    // With animations off the fill colour changes at once.
    val fill by animateColorAsState(
        targetValue = fillTarget,
        animationSpec = if (off)
            snap()
        else
            spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 600f),
        label = "chip",
    )
    // drawBehind comes before clip, so its drawing is not cut to the shape. The background and
    // border come after the clip and follow it. While busy, alpha 0.5 and enabled = false act
    // together, so taps are ignored.
    Box(
        modifier
            .graphicsLayer { alpha = if (model.busy) 0.5f else 1f }
            .drawBehind {
                moodChipDrawBehind(selected, ink, large, this)
            }
            .clip(shape)
            .background(fill)
            .border(3.dp, ink, shape)
            .selectable(
                selected = selected,
                enabled = !model.busy,
                role = Role.RadioButton,
                onClick = { model.select(mood) },
            )
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // heightIn sets a minimum height of 44dp. The label stays centred whatever the chip's
        // width.
        InkText(
            label,
            style = SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
    }
}

/*
 * Builds the export controls of a papercraft screen from a PapercraftModel: a failure card with a
 * retry button, a share button, a print button and two notes, plus a helper that draws a plate
 * behind a mood chip. The model's failed flag shows the card and moves focus to it, busy disables
 * both buttons, and exporting decides which button gets its busy flag set. The off flag swaps the
 * springy card entrance for a plain fade, and large stacks the buttons in a column instead of
 * sharing one row.
 */

// Backing plate drawn behind a mood chip, shifted 3dp down; pill-shaped unless [boxy].
private fun DrawScope.drawMoodChipPlate(lifted: Boolean, color: Color, boxy: Boolean) {
    // When not lifted nothing is drawn, so the chip sits with no plate.
    if (lifted) {
        val topLeft = Offset(0f, 3.dp.toPx())
        // Half the height gives fully round ends, e.g. a 40px tall chip gets a 20px radius; boxy
        // uses a fixed 18dp corner instead.
        val radius = if (boxy) 18.dp.toPx() else size.height / 2f
        // The plate keeps the chip's full size, so after the 3dp shift its bottom edge lies 3dp
        // below the chip's bounds.
        drawRoundRect(color, topLeft, size, CornerRadius(radius, radius))
    }
}

@Composable
private fun Controls(model: PapercraftModel, off: Boolean, large: Boolean) {
    // remember keeps one requester across recompositions, so the effect and the headline's
    // modifier always refer to the same object.
    val focusRequester = remember { FocusRequester() }
    // Move focus to the "smudged" headline when an export fails;
    // `runCatching` swallows a focus target that is not attached yet.
    LaunchedEffect(model.failed) {
        // The effect restarts only when failed changes, and it requests focus only on the change
        // to true; clearing the failure leaves focus where it is.
        if (model.failed) runCatching { focusRequester.requestFocus() }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With off only a 200ms fade plays; otherwise the card also slides in on a bouncy spring
        // from a quarter of its height below. Exit is always the 200ms fade.
        AnimatedVisibility(
            visible = model.failed,
            enter = if (off) fadeIn(tween(200))
            else fadeIn() +
                slideInVertically(spring(dampingRatio = 0.6f, stiffness = 300f)) { it / 4 },
            exit = fadeOut(tween(200)),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .sticker(Color.White, 18.dp)
                    .padding(14.dp)
                    .testTag("paper-smudged")
                    // Announce the failure to accessibility services right away.
                    .semantics { liveRegion = LiveRegionMode.Assertive },
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Focus target of the failure effect above.
                InkText(
                    stringResource(R.string.paper_smudged),
                    SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
                    Modifier.focusRequester(focusRequester).focusable(),
                )
                // The retry button calls model.retry directly; the card stays until model.failed
                // turns false.
                val tryAgainText = stringResource(R.string.paper_try_again)
                SoftButton(
                    text = tryAgainText,
                    fill = Color(0xFFFFF4C8),
                    onClick = model::retry,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // These strings are resolved here because stringResource is composable and cannot be
        // called inside the non-composable semantics blocks below.
        val busyHintText = stringResource(R.string.paper_busy_hint)
        val shareHintText = stringResource(R.string.paper_share_hint)

        // The buttons are lambdas taking a modifier so the same button can be placed with a weight
        // inside the Row or with no weight inside the Column.
        val shareButton: @Composable (Modifier) -> Unit = { weightModifier ->
            val shareText = stringResource(R.string.paper_share)
            val descriptionModifier = Modifier.semantics {
                // While busy the button reports the busy hint as its state, alongside being
                // disabled.
                if (model.busy) stateDescription = busyHintText
                // A null action only relabels the click for accessibility services; clicks still
                // go to model::share through PillButton.
                onClick(label = shareHintText, action = null)
            }
            PillButton(
                shareText, model::share,
                weightModifier.then(descriptionModifier),
                enabled = !model.busy, busy = model.exporting == PapercraftModel.Export.SHARE,
                leading = { InkText("↗", SelmelioType.hand(18f)) },
            )
        }
        // Unlike share, print gets no custom click label, only the busy state description.
        val printButton: @Composable (Modifier) -> Unit = { weightModifier ->
            val printText = stringResource(R.string.paper_print)
            val descriptionModifier = Modifier.semantics {
                if (model.busy) stateDescription = busyHintText
            }
            PillButton(
                printText, model::print,
                weightModifier.then(descriptionModifier),
                Color(0xFFFFD23F), enabled = !model.busy,
                busy = model.exporting == PapercraftModel.Export.PRINT,
                leading = { InkText("⎙", SelmelioType.hand(18f)) },
            )
        }

        // Large stacks the buttons start-aligned at their own widths; the Row splits its width
        // equally, each button getting half after the 12dp gap.
        if (large) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                shareButton(Modifier)
                printButton(Modifier)
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                shareButton(Modifier.weight(1f))
                printButton(Modifier.weight(1f))
            }
        }

        // Quiet notes below the buttons.
        Note(
            model.noPrinter,
            stringResource(R.string.paper_no_printer),
            Color(0xFF2B1236),
            off,
        )
        Note(
            model.snipped,
            stringResource(R.string.paper_snipped),
            Color(0xFF2F4BFF),
            off,
        )
    }
}

/*
 * Compose pieces for the papercraft screen: a helper that picks an accessibility state description
 * from the model's busy flag, an animated note that screen readers announce, and two decorative 18
 * dp glyphs. Each glyph draws on an 18-unit grid scaled to the canvas width. The pieces share no
 * state and can be used in any order.
 */

/**
 * Returns the in-progress text while model.busy is true and the invite hint otherwise; both
 * strings come from the caller, so only the busy flag is read from the model.
 */
private fun controlsStateDescription(
    model: PapercraftModel,
    inProgressStateDesc: String,
    inviteHintStateDesc: String,
): String {
    return if (model.busy) inProgressStateDesc else inviteHintStateDesc
}

@Composable
fun Note(visible: Boolean, text: String, color: Color, off: Boolean) {
    // When off is true the note only fades; otherwise it also slides in, and the lambda's 8 is the
    // start offset in pixels, so the text rises 8 px over 220 ms.
    AnimatedVisibility(
        visible = visible,
        enter = if (off) fadeIn(tween(220))
                else fadeIn(tween(220)) + slideInVertically(tween(220)) { 8 },
        exit = fadeOut(tween(220)),
    ) {
        InkText(
            text,
            SelmelioType.hand(20f).copy(color = color, textAlign = TextAlign.Center),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
}

/// Share glyph: three nodes joined by two lines.
@Composable
fun PaperShareGlyph() {
    val c = Color(0xFF2B1236)
    // Decorative only, so it is hidden from accessibility services.
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        // With an 18 dp canvas at density 2, width is 36 px and s is 2, so node a at (4, 9) lands
        // at (8, 18) px.
        val s = size.width / 18f
        val a = Offset(4f * s, 9f * s)
        val b = Offset(14f * s, 3.5f * s)
        val c2 = Offset(14f * s, 14.5f * s)
        drawLine(c, a, b, strokeWidth = 1.8f * s, cap = StrokeCap.Round)
        drawLine(c, a, c2, strokeWidth = 1.8f * s, cap = StrokeCap.Round)
        // Circles are drawn after the lines so they cover the line ends; the white 1.1 dot inside
        // the 2.8 dark dot leaves a ring 1.7 units wide.
        listOf(a, b, c2).forEach { p ->
            drawCircle(c, 2.8f * s, p)
            drawCircle(Color.White, 1.1f * s, p)
        }
    }
}

/// Printer glyph: a sheet going in, the printer body and a sheet
/// coming out.
@Composable
fun PaperPrintGlyph() {
    val c = Color(0xFF2B1236)
    // Decorative only, so it is hidden from accessibility services.
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        val s = size.width / 18f
        // Sheet going in.
        drawRoundRect(
            Color.White,
            topLeft = Offset(5f * s, 1.5f * s),
            size = Size(8f * s, 6f * s),
            cornerRadius = CornerRadius(1f * s, 1f * s),
        )
        // The outline is drawn over the white fill of the same rectangle. Reversing the order
        // would hide the outline.
        drawRoundRect(
            c,
            topLeft = Offset(5f * s, 1.5f * s),
            size = Size(8f * s, 6f * s),
            cornerRadius = CornerRadius(1f * s, 1f * s),
            style = Stroke(1.6f * s),
        )
        // Printer body.
        drawRoundRect(
            c,
            topLeft = Offset(1.5f * s, 6.5f * s),
            size = Size(15f * s, 7f * s),
            cornerRadius = CornerRadius(2.5f * s, 2.5f * s),
        )

        // Sheet coming out.
        drawRect(
            Color.White,
            topLeft = Offset(5f * s, 11f * s),
            size = Size(8f * s, 5.5f * s),
        )
        drawRect(
            c,
            topLeft = Offset(5f * s, 11f * s),
            size = Size(8f * s, 5.5f * s),
            style = Stroke(1.6f * s),
        )
    }
}

/*
 * Moves the papercraft view down to its controls after a short delay.
 */

/** When asked, waits 600 ms and then scrolls to the end, where the controls are. */
private suspend fun papercraftScrollToControls(scrollToControls: Boolean, scroll: ScrollState) {
    if (!scrollToControls) return
    delay(600)
    // ScrollState clamps the target to its maximum, so Int.MAX_VALUE lands at the end.
    scroll.scrollTo(Int.MAX_VALUE)
}
