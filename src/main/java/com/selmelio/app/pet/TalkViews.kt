/*
 * Builds the Compose UI for editing what the partner's pet says: an entry row that opens the
 * editor, and the editor sheet itself. PetTalkEditor wraps TalkEditorBody in a sheet and sends
 * back presses and dismissal through one close guard that checks the state's busy and dirty flags.
 * The body reads a single TalkEditorState from the TalkUi holder and returns every user action
 * through that holder's callbacks. Besides the discard-confirmation flag and scroll position, the
 * UI keeps no edit data of its own. Animated scale and rotation values are also published as
 * semantics properties so tests can read them.
 */
package com.selmelio.app.pet

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.motionProbe
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.signin.messageText
import com.selmelio.app.visit.longName
import com.selmelio.app.visit.shortName
import com.selmelio.core.art.drawGestureIcon
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import java.util.Locale

/*
 * The partner's pet, made to talk: an entry row and the editor sheet for its squeaks and lines.
 */

/** Semantics keys that expose animated scale and rotation so tests can read them. */
val MotionScaleKey = SemanticsPropertyKey<Float>("MotionScale")
/**
 * Extension property backed by MotionScaleKey; assigning it inside a semantics block stores the
 * scale value on that node.
 */
var SemanticsPropertyReceiver.motionScale by MotionScaleKey

/**
 * Carries the tilt angle, in the same degrees given to rotationZ, on the node that applies the
 * rotation.
 */
val MotionRotationKey = SemanticsPropertyKey<Float>("MotionRotation")
var SemanticsPropertyReceiver.motionRotation by MotionRotationKey

/** Entry row that opens the talk editor; hidden until the partner's pet design is known and unlocked. */
@Composable
fun PetTalkEntry(couple: CoupleState, onOpen: () -> Unit) {
    val pet = couple.theirPet
    // Both checks must pass. Returning early emits nothing, so the row takes no space while the
    // design is unknown or the pet is locked.
    if (!pet.isDesignKnown || pet.isLocked) return

    val ink = Color(0xFF2B1236)
    // When animations are off, the press target stays 1 and changes snap, so the row never visibly
    // shrinks.
    val reduced = rememberAnimationsOff()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The target is 0.96 while pressed, so a press scales the row to 96% and springs back on
    // release; a damping ratio of 0.6 lets it overshoot slightly.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduced) 0.960f else 1f,
        animationSpec = if (reduced) snap() else spring(dampingRatio = 0.60f),
        label = "talk-entry",
    )

    // The same string is the visible label and the merged content description; the hint built from
    // the partner's name is used only as the click action's label.
    val name = stringResource(R.string.talk_entry, pet.design.name)
    val hint = stringResource(R.string.talk_entry_hint, couple.partner.name)
    // The clickable has no ripple, so the only press feedback is the scale driven by the
    // interaction source collected above; both must use that same source.
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("talk-entry")
            .motionProbe(scale = scale)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .heightIn(min = 50.dp)
            .sticker(Color.White, 18.dp)
            .clickable(interactionSource = interaction, indication = null) { onOpen() }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                contentDescription = name
                // The press-shrink is exposed as a semantic number so tests can read it.
                motionScale = scale
                // Replaces the click semantics action so it carries the hint label; returning true
                // reports it as handled.
                onClick(label = hint) { onOpen(); true }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 34 dp circle with a 2.5 dp ink ring holds the wave icon, tinted in the same ink.
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color(0xFFFFF4C8))
                .border(2.5.dp, ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative only; the merged row already speaks the name.
            Image(
                painterResource(R.drawable.ic_wave),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                colorFilter = ColorFilter.tint(ink),
            )
        }
        // Takes the remaining width, and its semantics are cleared so the name is not announced
        // twice next to the row's content description.
        InkText(name, SelmelioType.body(16f, FontWeight.Black), Modifier.weight(1f).clearAndSetSemantics {})
        // A hand-drawn chevron, hidden from accessibility services.
        Canvas(Modifier.size(13.dp).semantics { hideFromAccessibility() }) {
            // Coordinates are dp values times density, so the chevron scales with the screen: in
            // the 13 dp box it runs from (4, 2) to the point (9, 6.5) and back to (4, 11), with
            // 2.6 dp strokes.
            val w = 2.6f * density; val m = 4f * density; val r = 9f * density; val mid = 6.5f * density
            // Two round-capped strokes meet at the right-hand point, forming an arrow that points
            // right.
            drawLine(ink, Offset(m, 2f * density), Offset(r, mid), w, cap = StrokeCap.Round)
            drawLine(ink, Offset(r, mid), Offset(m, 11f * density), w, cap = StrokeCap.Round)
        }
    }
}

/**
 * The editor sheet. Closing with unsaved edits asks for confirmation; closing while busy is ignored.
 */
@Composable
fun PetTalkEditor(couple: CoupleState, talk: TalkUi) {
    // The close lambda captures this snapshot, so it acts on busy and dirty as they were at the
    // latest composition.
    val s = talk.state
    val name = couple.theirPet.design.name
    couple.partner.name

    // Saved across configuration changes, so the discard dialog survives rotation.
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    // The single close path does nothing while busy, asks for confirmation when there are unsaved
    // edits, and otherwise closes at once.
    val requestClose = {
        if (!s.busy) {
            if (s.dirty) confirmDiscard = true else talk.onClose()
        }
    }
    // Back is intercepted only when dirty or busy; otherwise it is left to other handlers and
    // never reaches requestClose.
    BackHandler(enabled = s.dirty || s.busy) { requestClose() }

    PaperSheet(
        stringResource(R.string.talk_title, name),
        // Dismissing goes through the same guard as back.
        { requestClose() },
        null,
        talk.onDismiss,
    ) { TalkEditorBody(couple, talk) }

    // Shown only after requestClose finds unsaved edits; dismissing the dialog outside its buttons
    // just returns to editing.
    if (confirmDiscard) {
        Dialog(onDismissRequest = { confirmDiscard = false }) {
            // Keep comes first as a soft button. Discard is red text given a 44 dp minimum height
            // so it still works as a touch target.
            Column(Modifier.sticker(Color(0xFFFFF4F8), 22.dp, 3.dp).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                InkText(stringResource(R.string.talk_discard_title),
                    SelmelioType.body(18f, FontWeight.Black), Modifier.semantics { heading() })
                SoftButton(stringResource(R.string.talk_keep)) { confirmDiscard = false }
                InkText(stringResource(R.string.talk_discard),
                    SelmelioType.body(15f, FontWeight.Black).copy(color = Color(0xFFFF4D3D)),
                    Modifier.heightIn(min = 44.dp)
                        .clickable(remember { MutableInteractionSource() },
                            indication = null, role = Role.Button) {
                            // Hides the dialog, stops any-time playback, then closes the editor
                            // without saving. It calls onClose directly rather than going through
                            // requestClose.
                            confirmDiscard = false; talk.anyTimeActions.onStopPlay(); talk.onClose()
                        }.padding(horizontal = 16.dp, vertical = 12.dp))
            }
        }
    }
}

@Composable
internal fun TalkEditorBody(couple: CoupleState, talk: TalkUi) {
    val s = talk.state
    val ink = Color(0xFF2B1236)
    val reduced = rememberAnimationsOff()
    val them = couple.theirPet.design.name
    val partner = couple.partner.name
    // Shared with the effect below so it can move to the end of the content.
    val scroll = rememberScrollState()
    // A null result means no message row is drawn and the effect below does nothing.
    val message = messageText(s.message)
    // Scroll to the end whenever a message appears so it is on screen.
    LaunchedEffect(message) {
        if (message != null) {
            // Keyed on the text, so this reruns only when the message changes. With animations off
            // it jumps instead of animating. maxValue is the scroll limit at the moment the effect
            // runs.
            if (reduced) scroll.scrollTo(scroll.maxValue) else scroll.animateScrollTo(scroll.maxValue)
        }
    }

    // The host view is read once here and passed to the grid for haptic ticks.
    val view = androidx.compose.ui.platform.LocalView.current
    // The scrolling column below takes all leftover height through weight(1f), which keeps the
    // save bar pinned underneath it.
    Column(Modifier.fillMaxWidth()) {
    Column(
        Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(horizontal = 18.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        InkText(stringResource(R.string.talk_subtitle, partner), SelmelioType.body(13f, FontWeight.ExtraBold))

        // The live region makes screen readers announce the note when it appears.
        if (s.locked) {
            // Slight tilt unless animations are off; the rotation is exposed in semantics for tests.
            val tilt = if (reduced) 0f else -1.5f
            InkText(
                stringResource(R.string.talk_locked), SelmelioType.hand(19f).copy(color = Color(0xFFFF4D3D)),
                Modifier
                    .testTag("talk-locked-note")
                    .motionProbe(rotation = tilt)
                    .graphicsLayer { rotationZ = tilt }
                    .semantics { liveRegion = LiveRegionMode.Polite; motionRotation = tilt },
            )
        }

        // ── Gesture squeaks ───────────────────────────────────────────────────
        Section(R.string.talk_gestures_title, stringResource(R.string.talk_gestures_note, partner))
        // Tapping a tile reports the gesture through onPick, and the choice comes back as
        // s.picked. The squeak row is built only while a gesture is picked and holds at most one
        // clip: listOfNotNull turns a missing recording into an empty list, and limit is 1. Its
        // label puts the gesture's short name, lowercased with Locale.ROOT, into the squeak
        // string.
        GestureGrid(s, talk.onPick, view)
        // Squeak row for the picked gesture only.
        s.picked?.let { picked ->
            SqueakRow(
                SqueakClipsState(
                    squeaks = listOfNotNull(s.gestureClips[picked]),
                    busy = s.busy, micDenied = s.micDenied, squeakHint = s.squeakHint, tooBigId = s.tooBigId,
                    limit = 1,
                    single = stringResource(shortName(picked)).lowercase(Locale.ROOT).let { n ->
                        stringResource(R.string.talk_gesture_squeak, n)
                    },
                ),
                talk.gestureActions,
            )
        }

        // ── Any time — not tied to a gesture ──────────────────────────────────
        Section(R.string.talk_any_time,
            stringResource(if (s.anyTime.isEmpty() && s.designHasVoice) R.string.talk_any_time_design
                else R.string.talk_any_time_note))
        // Only five arguments are passed, so limit and single take SqueakClipsState's
        // defaults. The note above switches to the design-voice text only when this list is empty
        // and the design has a voice.
        SqueakRow(
            SqueakClipsState(s.anyTime, s.busy, s.micDenied, s.squeakHint, s.tooBigId),
            talk.anyTimeActions,
        )

        // ── Lines ─────────────────────────────────────────────────────────────
        Section(R.string.talk_lines, stringResource(R.string.talk_lines_note, them, partner))
        // Examples repeat in a cycle: with three examples, line index 4 shows examples[1]. The
        // array must not be empty, since i % 0 throws.
        val examples = stringArrayResource(R.array.talk_examples)
        // Each edit reports its index and new text through onLine; every field is disabled while
        // busy.
        s.lines.forEachIndexed { i, line ->
            LineField(i, line, examples[i % examples.size], !s.busy) { talk.onLine(i, it) }
        }

        // The current message, announced politely, at the end of the scrolled content.
        message?.let {
            InkText(it, SelmelioType.hand(20f).copy(color = Color(0xFFFF4D3D)),
                Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        }
    }

    // ── Save ──────────────────────────────────────────────────────────────────
    val saveA11y = stringResource(if (s.busy) R.string.talk_saving else R.string.talk_save_a11y)
    // The save bar sits outside the scroll, so it stays visible however long the content gets.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF4F8))
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Enabled only when there are unsaved edits and no save is running; busy is also passed
        // through to the button.
        PillButton(
            stringResource(R.string.talk_save),
            onClick = { talk.onSave() },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("talk-save")
                .semantics {
                    // Replaces the spoken label with saveA11y, which switches to the saving text
                    // while busy.
                    contentDescription = saveA11y
                },
            fill = Color(0xFFFFD23F), enabled = s.dirty && !s.busy, minHeight = 52.dp,
            busy = s.busy,
        )
    }
    } // end of the sticky column
}

@Composable
private fun Section(title: Int, note: String) {
    // A heading-marked title over a note in ink at 70% opacity, used to divide the scrolled
    // content.
    Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        InkText(stringResource(title), SelmelioType.body(18f, FontWeight.Black),
            Modifier.semantics { heading() })
        InkText(note, SelmelioType.body(13f, FontWeight.ExtraBold)
            .copy(color = Color(0xFF2B1236).copy(alpha = 0.7f)))
    }
}

/**
 * The partner gestures as a grid of tiles, five per row, or three on narrow screens and large fonts.
 */
@Composable
private fun GestureGrid(s: TalkEditorState, onPick: (GestureKind) -> Unit, view: android.view.View) {
    // Three columns when the font scale is 1.5 or more or the screen is under 340 dp wide,
    // otherwise five. For example, a 320 dp screen at font scale 1.0 gets three columns.
    val narrow = androidx.compose.ui.platform.LocalDensity.current.fontScale >= 1.5f ||
        androidx.compose.ui.platform.LocalConfiguration.current.screenWidthDp < 340
    val cols = if (narrow) 3 else 5
    Column(
        Modifier
            .fillMaxWidth()
            .sticker(Color.White, 22.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // chunked splits the gestures into rows of cols. With seven gestures and five columns that
        // gives a row of 5 and a row of 2, and the second row is padded with 3 empty cells. Each
        // tap plays a clock-tick haptic before onPick.
        TalkEditorViewModel.PARTNER_GESTURES.chunked(cols).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) { row.forEach { kind ->
                GestureTile(
                    kind = kind,
                    recorded = s.gestureClips[kind] != null,
                    picked = s.picked == kind,
                    enabled = !s.busy,
                    modifier = Modifier.weight(1f),
                    onClick = { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); onPick(kind) },
                )
            }
                // Empty cells keep the last row's tiles the same width.
                repeat(cols - row.size) { Box(Modifier.weight(1f)) } }
        }
    }
}

@Composable
private fun GestureTile(
    kind: GestureKind, recorded: Boolean, picked: Boolean, enabled: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    val ink = Color(0xFF2B1236)
    val reduced = rememberAnimationsOff()
    // Picked tiles grow to 108% on a critically damped spring, so without overshoot. With
    // animations off the target stays 1.
    val scale by animateFloatAsState(
        targetValue = if (picked && !reduced) 1.08f else 1f,
        animationSpec = if (reduced) snap() else spring(dampingRatio = 1f),
        label = "tile",
    )

    val short = stringResource(shortName(kind))
    val long = stringResource(longName(kind))
    // The spoken label uses the long name while the visible caption uses the short one.
    val tileLabel = stringResource(R.string.talk_gesture_squeak, long)
    val state = stringResource(if (recorded) R.string.talk_recorded else R.string.talk_none)
    val interaction = remember { MutableInteractionSource() }
    // clearAndSetSemantics replaces all child semantics with one button node carrying the label,
    // recorded state and selection. Its onClick checks enabled again, because this action replaces
    // the one clickable would expose.
    val tileModifier = modifier
        .heightIn(min = 48.dp)
        .testTag("talk-gesture-${kind.raw}")
        .clickable(interactionSource = interaction, indication = null, enabled = enabled) { onClick() }
        .clearAndSetSemantics {
            contentDescription = tileLabel
            stateDescription = state
            selected = picked
            role = Role.Button
            onClick { if (enabled) onClick(); true }
        }
    Column(
        tileModifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 56 by 48 dp frame leaves room for the badge at the top right of the 48 dp disc.
        Box(Modifier.size(56.dp, 48.dp), contentAlignment = Alignment.Center) {
            // Recorded gestures fill yellow, and the picked one gets a 4 dp ring instead of 2.5
            // dp.
            Box(
                Modifier
                    .size(48.dp)
                    .testTag("talk-disc-${kind.raw}")
                    // The grow is also exposed in semantics so tests can read it.
                    .motionProbe(scale = scale)
                    .semantics { motionScale = scale }
                    .graphicsLayer { scaleX = scale; scaleY = scale }
                    .background(if (recorded) Color(0xFFFFD23F) else Color.White, CircleShape)
                    .border(if (picked) 4.dp else 2.5.dp, ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                androidx.compose.foundation.Canvas(Modifier.size(26.dp)) { drawGestureIcon(kind) }
            }
            // A recorded gesture gets a small wave badge.
            if (recorded) {
                // The offset nudges the 20 dp badge 1 dp left and 3 dp up, so it overlaps the
                // disc's edge.
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = (-1).dp, y = (-3).dp)
                        .size(20.dp).clip(CircleShape).background(ink),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(painterResource(R.drawable.ic_wave), contentDescription = null,
                        Modifier.size(10.dp), colorFilter = ColorFilter.tint(Color.White))
                }
            }
        }
        // A centered 11 sp caption; the tile's cleared semantics keep it from being read
        // separately.
        InkText(short, SelmelioType.body(11f, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center))
    }
}

/**
 * One editable line, up to three visible rows, with an example shown while empty and a
 * character counter once it has text.
 */
@Composable
private fun LineField(
    index: Int, line: String, placeholder: String, enabled: Boolean, onChange: (String) -> Unit,
) {
    val ink = Color(0xFF2B1236)
    // Both the counter and the red threshold use TalkEditorViewModel.charCount, whatever it
    // counts.
    val count = TalkEditorViewModel.charCount(line)
    val a11y = stringResource(R.string.talk_line_a11y, index + 1)
    // A blank line, such as two spaces, is announced as empty. The visible counter still shows for
    // it, because that check uses isNotEmpty.
    val value = if (line.isBlank()) stringResource(R.string.talk_empty)
                else stringResource(R.string.talk_line_value, count, 60)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .sticker(Color.White, 16.dp)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The placeholder and the field share this box, so the example sits under the field and
        // disappears with the first typed character.
        Box(Modifier.weight(1f).align(Alignment.CenterVertically), contentAlignment = Alignment.TopStart) {
            // Example line shown while the field is empty.
            if (line.isEmpty()) {
                // Semantics cleared so the example is never read as the field's content.
                InkText(placeholder, SelmelioType.hand(22f).copy(color = ink.copy(alpha = 0.4f)),
                    Modifier.clearAndSetSemantics {})
            }
            // The field is controlled: it shows only what line holds, so a keystroke appears only
            // after onLine updates the state. It shows at most three lines, and the keyboard's
            // action key reads Done.
            BasicTextField(
                value = line,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("talk-line-$index")
                    .semantics { contentDescription = a11y; stateDescription = value },
                enabled = enabled,
                maxLines = 3,
                textStyle = SelmelioType.hand(22f).copy(color = ink),
                cursorBrush = SolidColor(ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )
        }
        // The counter turns red at 60 or more: 59 stays in half-opacity ink, 60 is red. Its
        // semantics are cleared because the field's state description already gives the count.
        if (line.isNotEmpty()) {
            InkText(
                stringResource(R.string.talk_count, count, 60),
                SelmelioType.body(12f, FontWeight.Black).copy(
                    color = if (count >= 60) Color(0xFFFF4D3D)
                            else ink.copy(alpha = 0.5f)),
                Modifier.padding(top = 8.dp).clearAndSetSemantics {},
            )
        }
    }
}
