/*
 * Builds the pet-making screen: a live pet preview, name and loves fields, a tab row that switches
 * between ear, colour, extras and voice pickers, and a wrap button that calls onDeliver. Every
 * design value is read from state.design, and every edit leaves through the on* callbacks. The
 * screen keeps only its own UI state: the selected tab, the value reported by the voice tab in
 * picked, and the boop scale animation. Each design picker forwards its choice and then replays
 * the boop on the preview. An error banner is layered over the scrolling column, and a large font
 * scale switches several rows to stacked or two-per-row layouts.
 */
package com.selmelio.app.pet

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.signin.InkField
import com.selmelio.app.signin.TextAction
import com.selmelio.app.signin.messageText
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetDesign

import kotlinx.coroutines.launch

import java.util.Locale

/**
 * Renders entirely from state and reports changes through callbacks. drafting changes the secret
 * line, the title, the wrap label and the preview description. The pair-first action appears only
 * when drafting is true and onPairFirst is non-null.
 */
@Composable
fun MakePetScreen(
    state: MakeState,
    partnerName: String,
    offeredGear: List<Gear>,
    onName: (String) -> Unit,
    onLoves: (String) -> Unit,
    onHue: (Hue) -> Unit,
    onEars: (Ears) -> Unit,
    onGear: (Gear) -> Unit,
    onDeliver: () -> Unit,
    onDismissMessage: () -> Unit,
    squeakActions: SqueakActions = SqueakActions(),
    /** True while drafting a pet before pairing: switches the copy and the wrap button. */
    drafting: Boolean = false,
    /** While drafting, an extra action below the wrap button that lets the user pair first. */
    onPairFirst: (() -> Unit)? = null,
) {
    // Holds whatever SqueakRow last reported. While it is non-null, canDeliver is false and the
    // tabs are locked. In this file it is written only by SqueakRow's callback, so that callback
    // must report null to release the screen.
    var picked by remember { mutableStateOf<Int?>(null) }
    val reduceMotion = rememberAnimationsOff()
    val design = state.design
    // readableName can yield null. When it does, whose falls back to the make_them string and the
    // title uses a separate resource that takes no name.
    val name = readableName(partnerName)
    val whose = name ?: stringResource(R.string.make_them)
    // Delivery needs a name that is not blank after trimming, no work in progress and no pending
    // squeak pick. For example, a name of three spaces trims to empty and keeps the button
    // unavailable.
    val canDeliver = design.name.trim().isNotEmpty() && !state.busy && picked == null
    // Stores a Tab ordinal. The Crossfade indexes Tab.entries with it, so only ordinals from
    // Tab.entries may be stored here.
    var tab by remember { mutableIntStateOf(0) }

    // "Boop": a springy scale-bounce on the preview, played by the picker callbacks and by
    // tapping the preview. Skipped entirely when animations are off.
    val scope = rememberCoroutineScope()
    // Scale factor for the preview canvas. It rests at 1f and only dips while a boop plays.
    val boop = remember { Animatable(1f) }
    // Remembered against reduceMotion, scope and boop so the lambda handed to the pickers stays
    // the same across recompositions. Each call snaps the scale to 0.9 and springs back to 1. A
    // call made mid-bounce cancels the running Animatable animation, so the latest boop takes
    // over.
    val doBoop: () -> Unit = remember(reduceMotion, scope, boop) {
        {
            if (!reduceMotion) {
                scope.launch {
                    boop.snapTo(0.9f)
                    boop.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
                }
            }
        }
    }
    // The clock's value feeds drawPet for the moving preview; the option tiles draw at a fixed
    // tick of 0.0 instead.
    val tick by rememberBobClock(reduceMotion)

    // At a font scale of 1.5 or more, the fields stack, the tabs go two per row and the ear tiles
    // go two per row. At 1.3 the side-by-side layout is kept.
    val largeText = LocalDensity.current.fontScale >= 1.5f
    val ink = Color(0xFF2B1236)
    // The fields are lambdas taking a Modifier so each can be placed full width or weighted inside
    // a Row, depending on largeText. The name field uses the Next IME action and the loves field
    // uses Done.
    val nameField: @Composable (Modifier) -> Unit = { mod ->
        Field(
            modifier = mod,
            label = stringResource(R.string.make_name),
            value = design.name,
            onChange = onName,
            placeholder = stringResource(R.string.make_name_hint),
            imeAction = ImeAction.Next,
            enabled = !state.busy,
        )
    }
    val lovesField: @Composable (Modifier) -> Unit = { mod ->
        Field(
            modifier = mod,
            label = stringResource(R.string.make_loves),
            value = design.loves,
            onChange = onLoves,
            placeholder = stringResource(R.string.make_loves_hint),
            imeAction = ImeAction.Done,
            enabled = !state.busy,
        )
    }
    // Tabs are disabled while busy or while a squeak pick is pending, which keeps the user on the
    // current tab until the pick resolves.
    val locked = state.busy || picked != null
    // Each tab is a selectable pill with Role.Tab. It sits inside the selectableGroup below, so
    // accessibility treats all the tabs as one group. Selecting a tab only stores its ordinal, and
    // the 48.dp minimum height holds even when labels are short.
    val tabButton: @Composable (Tab, Modifier) -> Unit = { t, mod ->
        val selected = tab == t.ordinal

        Box(
            modifier =
                mod
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) ink else Color.White)
                    .border(3.dp, ink, RoundedCornerShape(50))
                    .selectable(
                        selected = selected,
                        enabled = !locked,
                        role = Role.Tab,
                        onClick = { tab = t.ordinal }
                    ),
            contentAlignment = Alignment.Center,
        ) {
            InkText(
                text = stringResource(t.label),
                style =
                    SelmelioType.body(14f, FontWeight.Black)
                        .copy(color = if (selected) Color(0xFFFFF4F8) else ink, textAlign = TextAlign.Center),
            )
        }
    }

    // The outer Box paints the background edge to edge, while the inner Box insets content for
    // system bars and the keyboard. The banner Box is declared later, so it draws on top of the
    // column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFF4F8))
    ) {
        // A slim centered column on wide windows, full-width on a phone; errors float above.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The width is capped at 440.dp and the column scrolls, so all content stays reachable
            // when imePadding shrinks the space.
            Column(
                modifier =
                    Modifier
                        .widthIn(max = 440.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                InkText(
                    text = if (drafting) stringResource(R.string.make_draft_secret)
                    else stringResource(R.string.make_secret, whose),
                    style = SelmelioType.body(13f, FontWeight.Black),
                )
                // drafting takes precedence over a known partner name. With no readable name, the
                // generic make_title_their resource is used.
                InkText(
                    text = when {
                        drafting -> stringResource(R.string.make_draft_title)
                        name != null -> stringResource(R.string.make_title, name)
                        else -> stringResource(R.string.make_title_their)
                    },
                    style = SelmelioType.shout(30f),
                    modifier = Modifier.semantics { heading() }
                )

                // boop.value is read during composition, so the preview recomposes on every frame
                // of a bounce.
                Preview(design.hue, design.ears, design.gear, whose, tick, boop.value, doBoop, drafting)

                // At large text the fields stack full-width; otherwise they sit side by side.
                if (largeText) {
                    nameField(Modifier.fillMaxWidth())
                    lovesField(Modifier.fillMaxWidth())
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        nameField(Modifier.weight(1f))
                        lovesField(Modifier.weight(1f))
                    }
                }

                // A squeak that is too big sends the user to the Voice tab.
                LaunchedEffect(state.tooBigId) {
                    if (state.tooBigId != null) tab = Tab.Voice.ordinal
                }

                // Two tabs per row at large text; otherwise all tabs share one row.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // With the four tabs, chunked(2) yields two rows of two at large text;
                    // otherwise a single row holds all four, each weighted equally.
                    val tabRows = if (largeText) Tab.entries.chunked(2) else listOf(Tab.entries)
                    tabRows.forEach { rowTabs ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowTabs.forEach { t -> tabButton(t, Modifier.weight(1f)) }
                        }
                    }
                }
                // The ordinal is cross-faded with a 200 ms tween, or switched instantly with snap
                // when animations are off. The picker area never drops below 110.dp tall.
                Crossfade(
                    modifier = Modifier.heightIn(min = 110.dp), targetState = tab, animationSpec = if (reduceMotion) snap() else tween(200),
                    label = "tab",
                ) { index ->
                    when (Tab.entries[index]) {
                        // Each design picker first forwards the choice to its callback and then
                        // boops the preview. All pickers are disabled while busy.
                        Tab.Ears -> EarsPicker(design.hue, design.ears, largeText, !state.busy) { onEars(it); doBoop() }
                        Tab.Colour -> HuePicker(design.hue, !state.busy) { onHue(it); doBoop() }
                        Tab.Extras -> GearPicker(design.hue, design.ears, design.gear, offeredGear, !state.busy) { onGear(it); doBoop() }
                        // The Voice tab records its pick locally instead of booping. That pick
                        // then gates delivery and tab switching through picked.
                        Tab.Voice -> SqueakRow(state, squeakActions) { picked = it }
                    }
                }

                // These strings are resolved here because the semantics blocks below are not
                // composable and cannot call stringResource.
                val needs = stringResource(R.string.make_wrap_needs)
                val draftWrapHint = stringResource(R.string.make_draft_wrap_hint)

                // The button stays enabled while delivery is allowed or while busy, and busy is
                // passed on to PillButton. When neither holds, the make_wrap_needs text becomes
                // its state description. When drafting and not blocked, the draft hint is used
                // instead, and in the remaining case no state description is set.
                PillButton(
                    text = if (drafting) stringResource(R.string.make_draft_wrap) else stringResource(R.string.make_wrap, whose),
                    onClick = onDeliver,
                    enabled = canDeliver || state.busy,
                    busy = state.busy,
                    modifier =
                        Modifier
                            .padding(bottom = if (drafting) 0.dp else 24.dp)
                            .semantics {
                                if (!canDeliver && !state.busy) {
                                    stateDescription = needs
                                } else if (drafting) {
                                    stateDescription = draftWrapHint
                                }
                            },
                )

                // While drafting, pairing is offered right next to the wrap button.
                if (drafting && onPairFirst != null) {
                    // Read outside the semantics lambda for the same reason as the wrap hints. The
                    // bottom padding here replaces the 24.dp that the wrap button drops while
                    // drafting.
                    val withPairHint = stringResource(R.string.make_pair_first_hint)

                    TextAction(
                        text = stringResource(R.string.make_pair_first),
                        onClick = onPairFirst,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp, bottom = 24.dp)
                                .semantics { stateDescription = withPairHint },
                        description = stringResource(R.string.make_pair_first_a11y),
                    )
                }
            }
        }

        // Only the top safe-drawing inset is applied, so the banner clears the status bar while
        // still overlaying the column. state.error passes through messageText before display.
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)),
        ) {
            ErrorBanner(message = messageText(state.error), onDismiss = onDismissMessage)
        }
    }
}

/**
 * Draws the pet over a gingham backdrop and exposes the whole preview to accessibility as one
 * merged node with a description and a spoken state. A tap triggers onBoop.
 */
@Composable
private fun Preview(
    hue: Hue,
    ears: Ears,
    gear: Gear,
    whose: String,
    tick: Double,
    boop: Float,
    onBoop: () -> Unit,
    drafting: Boolean,
) {
    val ink = Color(0xFF2B1236)
    val a11y =
        if (drafting) stringResource(R.string.make_draft_preview_a11y)
        else stringResource(R.string.make_preview_a11y, whose)
    // The three visual layers, spoken.
    val state =
        stringResource(
            R.string.make_preview_state_a11y,
            stringResource(hueLabel(hue)),
            stringResource(earsLabel(ears)).lowercase(Locale.ROOT),
            if (gear == Gear.NONE) stringResource(R.string.make_no_extras_a11y) else stringResource(gearLabel(gear))
        )
    // Tapping the preview boops it; no press indication is drawn.
    val previewShape = RoundedCornerShape(30.dp)
    // A dedicated interaction source, paired with indication = null, lets the preview be clickable
    // without drawing a ripple.
    val previewInteraction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 230.dp)
            .clip(previewShape)
            .border(4.dp, ink, previewShape)
            .clickable(interactionSource = previewInteraction, indication = null, onClick = onBoop)
            .semantics(mergeDescendants = true) {
                contentDescription = a11y
                stateDescription = state
            },
    ) {
        Gingham(Modifier.matchParentSize(), Color(0xFFC9F5DF), Color(0xFF3DDC97).copy(alpha = 0.3f), cell = 28.dp)
        // Scaling inside graphicsLayer affects drawing only, not layout, so a bounce never shifts
        // nearby content. The origin at bottom centre keeps the pet's base fixed while it grows
        // from 0.9 back to 1.
        Canvas(
            Modifier
                .align(Alignment.Center)
                .padding(10.dp)
                .size(210.dp)
                .graphicsLayer {
                    scaleX = boop
                    scaleY = boop
                    transformOrigin = TransformOrigin(0.5f, 1f)
                }
        ) {
            // The preview always uses Mood.HAPPY and the animated tick, unlike the still
            // thumbnails in the pickers.
            drawPet(PetLook(hue, ears, Mood.HAPPY, gear = gear), tick)
        }
        // Decorative "Boop" mark; the preview's own description already covers it.
        InkText(
            stringResource(R.string.make_boop),
            style = SelmelioType.hand(20f),
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .rotate(6f)
                    .semantics { hideFromAccessibility() },
        )
    }
}

@Composable
private fun Field(
    modifier: Modifier,
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    imeAction: ImeAction,
    enabled: Boolean,
) {
    // The caller's modifier goes on the column, so a weight or fill from the parent applies to the
    // label and field together. The InkField uses sentence capitalisation and whichever IME action
    // the caller passed.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rendered for sighted users; the field below carries `label` as its accessible name,
        // so this copy is hidden from accessibility to avoid announcing it twice.
        InkText(label, SelmelioType.body(13f, FontWeight.Black), Modifier.clearAndSetSemantics {})
        InkField(
            value = value,
            onValueChange = onChange,
            placeholder = placeholder,
            description = label,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = imeAction),
            keyboardActions = KeyboardActions.Default,
            minHeight = 46.dp,
            enabled = enabled,
        )
    }
}

/** One selectable option tile: a small pet scene above its label, on a sticker. Shared by
 *  Ears and Extras. */
@Composable
private fun OptionTile(
    chosen: Boolean,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    art: @Composable () -> Unit,
) {
    // selectable sits after sticker but before padding, so the whole tile, including its 6.dp
    // inset, responds to taps. The chosen tile gets mint paper and 4.dp elevation; the others get
    // white paper and 3.dp.
    Column(
        modifier = modifier
            .heightIn(min = 92.dp)
            .sticker(fill = if (chosen) Color(0xFFC9F5DF) else Color.White, radius = 18.dp, lift = if (chosen) 4.dp else 3.dp)
            .selectable(selected = chosen, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = label }
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        art()
        InkText(label, style = SelmelioType.body(12f, FontWeight.Black).copy(textAlign = TextAlign.Center))
    }
}

/** The ear tiles: two per row at large text, all in one row otherwise. */
@Composable
private fun EarsPicker(
    hue: Hue,
    ears: Ears,
    largeText: Boolean,
    enabled: Boolean,
    onPick: (Ears) -> Unit,
) {
    // Each tile draws the pet in the current hue with the candidate ears at tick 0.0, so the
    // thumbnails stay still. Each canvas is cleared from accessibility because the tile's
    // contentDescription already names the option.
    val e: @Composable (Ears, Modifier) -> Unit = { value, mod ->
        OptionTile(
            modifier = mod,
            chosen = ears == value,
            label = stringResource(earsLabel(value)),
            enabled = enabled,
            onClick = { onPick(value) },
            art = {
                Canvas(
                    Modifier
                        .size(66.dp)
                        .clearAndSetSemantics {}
                ) {
                    drawPet(PetLook(hue, value, Mood.HAPPY), t = 0.0)
                }
            }
        )
    }
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // At large text chunked(2) makes rows of two, and an odd last entry gets a row to itself,
        // filling it alone through its weight.
        val rows = if (largeText) Ears.entries.chunked(2) else listOf(Ears.entries)
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { earsEntry -> e(earsEntry, Modifier.weight(1f)) }
            }
        }
    }
}

/** The colour swatches: filled discs, the chosen one wearing an extra ring. */
@Composable
fun HuePicker(
    chosen: Hue,
    enabled: Boolean,
    onPick: (Hue) -> Unit,
) {
    val ink = Color(0xFF2B1236)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Modifier order builds the ring. The first border is 3.dp only when selected, 4.dp of
        // padding insets the disc inside that ring, and the disc is then clipped, filled with
        // hueColor and given its own 3.dp outline. An unselected swatch has a zero-width outer
        // border and no padding, so only the outlined disc shows.
        Hue.entries.forEach { value ->
            val selected = value == chosen
            val label = stringResource(hueLabel(value))
            // A weight with fill = false lets swatches shrink to share a narrow row, but each
            // stays at most 52.dp wide. aspectRatio(1f) keeps every swatch square, so CircleShape
            // yields a true circle.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .widthIn(max = 52.dp)
                    .aspectRatio(1f)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { onPick(value) }
                    )
                    .semantics { contentDescription = label }
                    .border(if (selected) 3.dp else 0.dp, ink, CircleShape)
                    .padding(if (selected) 4.dp else 0.dp)
                    .clip(CircleShape)
                    .background(Color(hueColor(value)))
                    .border(3.dp, ink, CircleShape)
            )
        }
    }
}

/** The extras tiles: each shows the pet wearing the item, followed by a "more treats" tile. */
@Composable
private fun GearPicker(hue: Hue, ears: Ears, gear: Gear, offered: List<Gear>, enabled: Boolean, onPick: (Gear) -> Unit) {
    // Draws one tile per entry of offered, in order, followed by the fixed treats tile. If offered
    // is empty, the treats tile is the only weighted child and fills the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // chosen compares the current gear by equality, so a gear that is not in offered leaves
        // every tile unchosen.
        offered.forEach { option ->
            OptionTile(
                chosen = gear == option,
                label = stringResource(gearLabel(option)),
                enabled = enabled,
                modifier = Modifier.weight(1f),
                onClick = { onPick(option) },
                art = {
                    Canvas(Modifier
                        .size(66.dp)
                        .clearAndSetSemantics {}) {
                        // Each thumbnail shows the pet in the current hue and ears wearing that
                        // option, drawn still at tick 0.0.
                        drawPet(PetLook(hue, ears, Mood.HAPPY, gear = option), t = 0.0)
                    }
                }
            )
        }
        // A non-selectable "more treats" tile, shaped like an option tile so it fits the row.
        val more = stringResource(R.string.make_more_treats_a11y)

        // This tile is neither selectable nor clickable; it only carries a contentDescription. Its
        // 92.dp minimum height matches OptionTile so the row lines up.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 92.dp)
                .sticker(fill = Color(0xFFFFF4C8), radius = 18.dp)
                .padding(6.dp)
                .semantics { contentDescription = more },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The gift image has a null content description, so the tile's own description is its
            // only spoken text.
            Image(painterResource(R.drawable.ic_gift), null, Modifier.size(28.dp))
            InkText(stringResource(R.string.make_more_treats), style = SelmelioType.body(11f, FontWeight.Black).copy(textAlign = TextAlign.Center))
        }
    }
}
