/*
 * Builds the share-card sheet, which previews a painted card, lets the user pick a square or story
 * format and toggle names, and shares the result. CardSheet gets or creates a CardSheetHolder in a
 * CardSheetStore view model, keyed by card kind and couple id, so the same CardSheetModel survives
 * a configuration change. It starts the model, disposes it when the sheet leaves for good, and
 * sends back and close through one guarded callback. CardSheetBody and its private pieces only
 * read model state (size, showNames, bitmap, png, rendering, failed, sharing) and call the model's
 * selectSize, selectNames, share and retry. CardPreview sizes the plate from the available width.
 */
package com.selmelio.app.share

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.InkSwitch
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.model.CoupleState
import com.selmelio.core.rules.ShareCard

/**
 * The share-card sheet: a preview of the painted card on a washi-taped plate,
 * the square / story format choice, the names toggle and the share button.
 */

/** Test tags on the sheet. */
const val CARD_NAMES_TAG = "cardNames"
/**
 * The preview tag is set inside the plate's clearAndSetSemantics block, so it stays on the one
 * merged node that also carries the description.
 */
const val CARD_PREVIEW_TAG = "cardPreview"
const val CARD_SHARE_TAG = "cardShare"

/** The card's tint, used for the plate background, the tape and the chips. */
private fun tintOf(kind: ShareCard.Kind): Color = when (kind) {
    // Each kind maps to one opaque ARGB color; the when is exhaustive, so adding a Kind fails to
    // compile until it has a tint.
    ShareCard.Kind.GREMLIN -> Color(0xFF8E9C63)
    ShareCard.Kind.GLOWUP -> Color(0xFFFF5FA2)
    ShareCard.Kind.STREAK -> Color(0xFFFF4D3D)
}

/**
 * The card sheet. Closing it disposes the model and reports [onFinished] with
 * the model's done flag, at most once.
 */
@Composable
fun CardSheet(
    kind: ShareCard.Kind,
    couple: CoupleState,
    count: (String) -> Unit,
    onFinished: (shared: Boolean) -> Unit,
    hooks: CardHooks = CardHooks(),
) {
    // The Activity context is kept only for the isChangingConfigurations check in onDispose; the
    // model factory uses the application context instead.
    val context = LocalContext.current
    val app = context.applicationContext
    // viewModel() scopes the store to the nearest ViewModelStoreOwner, so its open map outlives
    // recompositions and configuration changes.
    val store: CardSheetStore = viewModel()
    // One holder per kind and couple, for example kind.raw "a" with couple id "b" gives "a-b".
    // Reopening the same pair while its holder is still in the store reuses that holder and model.
    val cardId = "${kind.raw}-${couple.id}"
    // getOrPut means a recomposition or a recreated Activity finds the existing holder instead of
    // building a second model for the same card.
    val holder = remember(store, cardId) {
        store.open.getOrPut(cardId) {
            // The factory reads hooks.now() once per model as its creation time. The fonts lambda throws
            // IllegalStateException through checkNotNull if either font resource loads as null.
            // Without a launcher hook, a ChooserCardLauncher on the application context is used.
            // Work runs in store.viewModelScope, so it is tied to the store rather than to this
            // composition.
            CardSheetHolder(
                build = { counter ->
                    val createdAt = hooks.now()
                    CardSheetModel(
                        kind = kind,
                        couple = couple,
                        now = createdAt,
                        fonts = {
                            HatchFilmFonts(
                                bagel = checkNotNull(ResourcesCompat.getFont(app, R.font.bagel_fat_one_regular)),
                                gaegu = checkNotNull(ResourcesCompat.getFont(app, R.font.gaegu_bold)),
                            )
                        },
                        files = hooks.files(app),
                        scope = store.viewModelScope,
                        launcher = hooks.launcher?.invoke(app) ?: ChooserCardLauncher(app),
                        count = counter,
                        draw = hooks.draw,
                        startSize = hooks.size,
                        startNames = hooks.showNames,
                    )
                },
            )
        }
    }
    // Compose re-runs CardSheet on every parent recomposition with a fresh count
    // lambda — pin the latest one each time.
    SideEffect { holder.count = count }

    val model = holder.model
    // Keyed on the model, so start() runs each time this composable enters composition with it,
    // including again on the same model after a configuration change rebuilds the UI.
    LaunchedEffect(model) { model.start() }
    DisposableEffect(model) {
        // Outside a configuration change, leaving the sheet disposes the model
        // and drops its holder from the store.
        onDispose {
            // A context that is not an Activity casts to null, and null != true holds, so the
            // model is disposed in that case too.
            if ((context as? Activity)?.isChangingConfigurations != true) {
                model.dispose()
                // The identity check removes only this holder, so a dispose from an older
                // composition cannot drop a newer holder stored under the same id.
                if (store.open[cardId] === holder) store.open.remove(cardId)
            }
        }
    }
    CardChosenReceiver { model.chosen() }

    val view = LocalView.current
    // The effect restarts whenever renders changes. The holder, which outlives the composition,
    // decides through freshCard whether this value should call hooks.buzz.
    LaunchedEffect(model.renders) {
        if (holder.freshCard(model.renders)) hooks.buzz(view)
    }

    // The finished flag lives on the holder, so the back gesture, the close button or repeated
    // presses report onFinished at most once. It is set before dispose and the callback, so a
    // re-entrant call returns early; done is read after dispose.
    val onBack: () -> Unit = {
        if (!holder.finished) {
            holder.finished = true
            model.dispose()
            onFinished(model.done)
        }
    }
    // While the sheet is composed, the system back press goes through the same guarded onBack as
    // the close button.
    BackHandler(onBack = onBack)

    // The sheet has no banner: banner is null and dismissing it does nothing.
    PaperSheet(
        title = stringResource(
            when (kind) {
                ShareCard.Kind.GREMLIN -> R.string.card_title_gremlin
                ShareCard.Kind.GLOWUP -> R.string.card_title_glowup
                ShareCard.Kind.STREAK -> R.string.card_title_streak
            },
        ),
        onClose = onBack,
        banner = null,
        onDismissBanner = {},
    ) {
        CardSheetBody(model)
    }
}

@Composable
fun CardSheetBody(model: CardSheetModel) {
    val kind = model.kind
    val tint = tintOf(kind)
    val note = stringResource(
        when (kind) {
            ShareCard.Kind.GREMLIN -> R.string.card_note_gremlin
            ShareCard.Kind.GLOWUP -> R.string.card_note_glowup
            ShareCard.Kind.STREAK -> R.string.card_note_streak
        },
    )

    // The column scrolls, so a tall story plate plus the controls can exceed the screen without
    // clipping the share button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A handwritten note, rotated slightly and hidden from accessibility.
        InkText(
            text = note,
            style = SelmelioType.hand(22f),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .rotate(-2f)
                .graphicsLayer { alpha = 0.8f }
                .clearAndSetSemantics { },
        )

        CardPreview(model, tint)

        // Format: square / story, as a labelled radio group.
        val sizeLabel = stringResource(R.string.card_size_label)
        // The chips wrap onto a second line when the width or font scale leaves no room side by
        // side. selectableGroup with a description makes them read as one labelled radio group.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup()
                .semantics { contentDescription = sizeLabel },
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip's selected state compares against model.size, and tapping it hands that
            // size to selectSize.
            CardSizeChip(
                label = stringResource(R.string.card_size_square),
                a11y = stringResource(R.string.card_size_square_a11y),
                selected = model.size == ShareCard.Size.SQUARE,
                square = true,
                onClick = { model.selectSize(ShareCard.Size.SQUARE) },
            )
            CardSizeChip(
                label = stringResource(R.string.card_size_story),
                a11y = stringResource(R.string.card_size_story_a11y),
                selected = model.size == ShareCard.Size.STORY,
                square = false,
                onClick = { model.selectSize(ShareCard.Size.STORY) },
            )
        }

        // The names toggle sits between the format chips and the share button.
        NamesRow(model)

        // Share: enabled only once the PNG exists and nothing is rendering,
        // failed or already sharing.
        val shareLabel = stringResource(
            when (kind) {
                ShareCard.Kind.GREMLIN -> R.string.card_share_gremlin
                ShareCard.Kind.GLOWUP -> R.string.card_share_glowup
                ShareCard.Kind.STREAK -> R.string.card_share_streak
            },
        )
        val printingDesc = stringResource(R.string.card_a11y_still_printing)
        // For example, with a png ready but rendering still true, canShare is false and the button
        // stays disabled.
        val canShare = model.png != null && !model.rendering && !model.failed && !model.sharing
        PillButton(
            text = stringResource(R.string.card_share),
            onClick = model::share,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(CARD_SHARE_TAG)
                .semantics {
                    // The per-kind share label replaces the generic visible label for
                    // accessibility.
                    contentDescription = shareLabel
                    // While the print runs, the state says why it's off.
                    if (model.rendering) stateDescription = printingDesc
                },
            enabled = canShare,
        )
    }
}

/** The painted-art plate: the card bitmap, a "printing" note while it paints,
 *  or the "smudged" state with a retry button when the paint failed. */
@Composable
private fun CardPreview(model: CardSheetModel, tint: Color) {
    val isStory = model.size == ShareCard.Size.STORY
    // The 10dp top padding leaves room for the tape, which is offset 10dp above the plate.
    BoxWithConstraints(
        Modifier.fillMaxWidth().padding(top = 10.dp), // breathing room for the tape
        contentAlignment = Alignment.TopCenter,
    ) {
        // Cap the plate at 460dp. A STORY (9:16) plate is sized from the
        // available width so it never overflows it.
        val cardWidth: Dp
        val cardHeight: Dp
        if (isStory) {
            // Story, 360dp max width: the available width is 344dp, 344×16/9+16 ≈ 627.6dp, capped
            // to 460, minus 16 gives a 444dp height and a 249.75dp width. At 200dp the cap is not
            // hit, so the height is 184×16/9 ≈ 327.1dp and the width is 184dp, making the plate
            // exactly 200dp wide.
            val availablePadded = maxWidth - 16.dp
            cardHeight = minOf(460.dp, availablePadded * 16 / 9 + 16.dp) - 16.dp
            cardWidth = cardHeight * 9 / 16
        } else {
            // Square, 360dp: the side is 344dp and the plate is 360dp. At 500dp the side is capped
            // to 444dp and the plate to 460dp.
            cardHeight = minOf(maxWidth, 460.dp) - 16.dp
            cardWidth = cardHeight
        }
        // The bitmap is read once into a local so the null check below smart-casts it for Image.
        val bitmap = model.bitmap
        val printingDesc = stringResource(R.string.card_a11y_printing)
        val failedDesc = stringResource(R.string.card_a11y_failed)
        // Failure wins over the card's own label, which wins over the printing wording when
        // cardLabel is null.
        val label = if (model.failed) failedDesc else model.cardLabel ?: printingDesc
        // The rotation is applied in the graphics layer, so it tilts the drawing but leaves the
        // layout bounds unrotated.
        Box(Modifier.graphicsLayer { rotationZ = -1.5f }) {
            Box(
                Modifier
                    // The plate is the band plus its 8dp padding on each side.
                    .width(cardWidth + 16.dp)
                    .sticker(Color.White, radius = 20.dp, lift = 5.dp)
                    .padding(8.dp),
            ) {
                // The minimum height keeps the printing and smudged states as tall as the card
                // would be, so the plate does not jump when the bitmap arrives.
                Column(
                    Modifier
                        .width(cardWidth)
                        .heightIn(min = cardHeight)
                        .clip(RoundedCornerShape(14.dp))
                        .background(tint.copy(alpha = 0.18f))
                        .padding(if (model.failed) 12.dp else 0.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // testTag and contentDescription share one node.
                    Box(
                        Modifier.fillMaxWidth().clearAndSetSemantics {
                            // clearAndSetSemantics folds the image or the text inside into this
                            // single node.
                            testTag = CARD_PREVIEW_TAG
                            contentDescription = label
                            role = Role.Image
                            // A polite live region makes the failed wording announce itself when
                            // paint fails.
                            if (model.failed) liveRegion = LiveRegionMode.Polite
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (model.failed) {
                            InkText(
                                text = stringResource(R.string.card_smudged),
                                style = SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
                            )
                        } else if (bitmap != null) {
                            Image(
                                bitmap = bitmap,
                                // The plate owns the image's accessible wording.
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(model.size.width / model.size.height.toFloat()),
                                contentScale = ContentScale.Fit, // story keeps its full width
                            )
                        } else {
                            // Still painting.
                            InkText(
                                text = stringResource(R.string.card_printing),
                                style = SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
                            )
                        }
                    }
                    // The retry button is outside the semantics-cleared box, so it stays a
                    // separate focusable control.
                    if (model.failed) {
                        // A failed paint offers a retry, at least 48dp tall.
                        Spacer(Modifier.height(8.dp))
                        SoftButton(
                            text = stringResource(R.string.card_retry),
                            fill = Color(0xFFFFF4C8),
                            onClick = model::retry,
                            modifier = Modifier.heightIn(min = 48.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            // A strip of washi tape over the top edge.
            WashiTape(
                modifier = Modifier.align(Alignment.TopCenter).offset(y = (-10).dp),
                width = 64.dp,
                tint = tint.copy(alpha = 0.75f),
                rotation = -3f,
            )
        }
    }
}

/**
 * A format chip: a pill with an outlined glyph and a label. A selected chip
 * gets a yellow face and an offset ink shadow. It is announced as a radio
 * button with its own description.
 */
@Composable
private fun CardSizeChip(
    label: String,
    a11y: String,
    selected: Boolean,
    square: Boolean,
    onClick: () -> Unit,
) {
    // One ink color serves the offset shadow, the border and the glyph.
    val ink = Color(0xFF2B1236)
    // Click handling and the radio description sit on the outer box; the inner row's semantics are
    // cleared so the chip reads as a single radio button.
    Box(
        Modifier
            .heightIn(min = 48.dp) // minimum touch target
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = a11y },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .drawBehind {
                    // drawBehind comes before background in the chain, so the yellow face covers
                    // this shadow except the 3dp strip shifted below it.
                    if (selected) {
                        drawRoundRect(
                            color = ink,
                            topLeft = Offset(0f, 3.dp.toPx()),
                            size = size,
                            cornerRadius = CornerRadius(size.height / 2f),
                        )
                    }
                }
                .background(if (selected) Color(0xFFFFD23F) else Color.White, RoundedCornerShape(50))
                .border(3.dp, ink, RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The format glyph: an outlined rounded rect — square, or tall for STORY.
            Canvas(Modifier.size(if (square) 14.dp else 10.dp, if (square) 14.dp else 16.dp)) {
                val stroke = 2.5.dp.toPx()
                // The rect is inset by half the stroke on each side so the stroke stays inside the
                // canvas; a 14dp box with a 2.5dp stroke gives an 11.5dp path.
                drawRoundRect(
                    color = ink,
                    topLeft = Offset(stroke / 2f, stroke / 2f),
                    size = Size(size.width - stroke, size.height - stroke),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = stroke),
                )
            }
            // The visible label is hidden from accessibility by the row's cleared semantics; the
            // chip's a11y text is what gets read.
            InkText(label, SelmelioType.body(15f, FontWeight.Black))
        }
    }
}

/**
 * The names row: one toggleable node (role = Switch) covering the label and the
 * switch. Large fonts stack them in a column. A note shows while names are off.
 */
@Composable
private fun NamesRow(model: CardSheetModel) {
    val a11y = stringResource(R.string.card_names_a11y)
    val reduced = rememberAnimationsOff()
    // A font scale of 1.3 keeps the row; 1.5 or more stacks the label over the switch.
    val largeText = LocalDensity.current.fontScale >= 1.5f
    Column(
        Modifier
            .fillMaxWidth()
            .sticker(Color.White, radius = 18.dp)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // toggleable passes the negated showNames to selectNames on tap, and the role Switch with
        // a description announces the whole row as one switch.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp) // minimum touch target
                .testTag(CARD_NAMES_TAG)
                .toggleable(value = model.showNames, role = Role.Switch, onValueChange = model::selectNames)
                .semantics { contentDescription = a11y },
            contentAlignment = Alignment.CenterStart,
        ) {
            // Large fonts stack the label over the switch; otherwise they share a row.
            if (largeText) {
                // Cleared semantics stop the label and switch from becoming extra nodes beside the
                // toggleable box.
                Column(
                    Modifier.fillMaxWidth().clearAndSetSemantics { },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    InkText(stringResource(R.string.card_names), SelmelioType.body(16f, FontWeight.Black))
                    // The reduced-motion flag is passed on so the switch can follow the system
                    // setting for animations.
                    InkSwitch(model.showNames, reduced)
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().clearAndSetSemantics { },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    InkText(
                        stringResource(R.string.card_names),
                        SelmelioType.body(16f, FontWeight.Black),
                        modifier = Modifier.weight(1f),
                    )
                    InkSwitch(model.showNames, reduced)
                }
            }
        }
        // The note reads from showNames directly, so it appears and disappears with the toggle
        // without any extra state.
        if (!model.showNames) {
            // Shown while names are off.
            InkText(
                text = stringResource(R.string.card_names_off_note),
                style = SelmelioType.hand(19f),
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).graphicsLayer { alpha = 0.75f },
            )
        }
    }
}
