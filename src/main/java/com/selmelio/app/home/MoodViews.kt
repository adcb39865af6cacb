/*
 * Supplies small mood-card building blocks: a chip colour and a suggested reply gesture for each
 * mood, the localized reply line picked from that gesture, fixed-size emoji text, a press-driven
 * scale factor, and two canvas icons drawn in one dark ink colour. Vibe.reply feeds replyLine, and
 * both are exhaustive when expressions, so a new mood or gesture must be handled in each. The
 * icons clear their semantics, so callers must supply any accessible label.
 */
package com.selmelio.app.home

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.selmelio.app.R
import com.selmelio.app.daily.MoodNotice
import com.selmelio.app.daily.MoodUi
import com.selmelio.app.daily.PartnerMood
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.hueColor
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.app.ui.SelmelioColors
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.app.visit.longName
import com.selmelio.app.visit.shortName
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.PetState
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeCheck
import com.selmelio.core.model.emoji
import com.selmelio.core.model.label
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared stroke and fill colour for Chevron and Smiley.
 */
private val ink: Color get() = Color(0xFF2B1236)

// Chip tint for each mood.
val Vibe.tint: Color get() = when (this) {
    Vibe.HAPPY -> Color(0xFFFFF4C8)
    Vibe.LOVING -> Color(0xFFFFE3EE)
    Vibe.PLAYFUL -> Color(0xFFC9F5DF)
    Vibe.HORNY -> Color(0xFFFFE4CF)
    Vibe.MISSING_YOU -> Color(0xFFC8D2FF)
    Vibe.TIRED -> Color(0xFFDFF0FF)
    Vibe.STRESSED -> Color(0xFFFFE98A)
    Vibe.ANGRY -> Color(0xFFFFC9C2)
    Vibe.SICK -> Color(0xFFD9EFC2)
    Vibe.SAD -> Color(0xFFD9CDD3)
}

// Gesture suggested as a reply to each mood.
val Vibe.reply: GestureKind get() = when (this) {
    Vibe.HAPPY -> GestureKind.BALLOON
    Vibe.LOVING, Vibe.HORNY -> GestureKind.SMOOCH
    Vibe.PLAYFUL -> GestureKind.POKE
    Vibe.MISSING_YOU, Vibe.SAD -> GestureKind.SQUEEZE
    Vibe.ANGRY -> GestureKind.FLOWERS
    Vibe.TIRED, Vibe.STRESSED, Vibe.SICK -> GestureKind.PAT
}

@Composable
private fun replyLine(v: Vibe): String = stringResource(
    when (v.reply) {
        GestureKind.PAT -> R.string.mood_card_reply_pat
        GestureKind.SMOOCH -> R.string.mood_card_reply_smooch
        GestureKind.BALLOON -> R.string.mood_card_reply_balloon
        GestureKind.POKE -> R.string.mood_card_reply_poke
        GestureKind.SQUEEZE -> R.string.mood_card_reply_squeeze
        GestureKind.FLOWERS -> R.string.mood_card_reply_flowers
        // No mood suggests these; they fall back to the gesture's own name.
        GestureKind.MORNING, GestureKind.NOTE, GestureKind.WAVE, GestureKind.NIGHT,
        GestureKind.HIGHFIVE -> longName(v.reply)
    },
)

// CONFIRM from API 30; long-press feedback before that.
private val confirmHaptic: Int get() = if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS

// Text size that stays [dp] dp regardless of the user's font scale.
@Composable
fun fixedSp(dp: Int): TextUnit = with(LocalDensity.current) { dp.dp.toSp() }

// ── Mood card ─────────────────────────────────────────

@Composable
fun Emoji(text: String, dp: Int, modifier: Modifier = Modifier) =
    // Fixed size that ignores the user's font scale.
    InkText(
        text,
        SelmelioType.body(1f).copy(fontSize = fixedSp(dp)),
        modifier,
    )

/**
 * Pressed state only turns true when something emits press interactions into source, so pass the
 * same source given to the clickable.
 */
@Composable
fun pressScale(source: MutableInteractionSource, amount: Float, off: Boolean): Float {
    // Scales to [amount] while pressed; no scaling and no animation when [off].
    val pressed by source.collectIsPressedAsState()
    // When off, the target stays 1f even while pressed; with amount 0.95 and off false, a press
    // targets 0.95.
    val target = if (pressed && !off) amount else 1f
    // snap jumps straight to the target, so turning off mid-press restores 1f at once instead of
    // easing back over 120 ms.
    val s by androidx.compose.animation.core.animateFloatAsState(
        target,
        if (off) snap() else tween(120),
        label = "press",
    )
    return s
}

// Bare chevron pointing by [dir]; hidden from accessibility.
@Composable
fun Chevron(
    dp: Dp,
    dir: Int,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(dp).clearAndSetSemantics { }) {
        val w = 2.5.dp.toPx()
        // dir sets the direction: with 1, tip sits 2.5dp right of centre and the arms end 2.5dp
        // left of centre, 5dp above and below, pointing right; -1 mirrors it to point left.
        val half = 5.dp.toPx() * dir
        val tip = Offset(center.x + half / 2, center.y)
        val back = Offset(tip.x - half, center.y)
        drawLine(ink, tip, Offset(back.x, center.y - 5.dp.toPx()), w, StrokeCap.Round)
        drawLine(ink, tip, Offset(back.x, center.y + 5.dp.toPx()), w, StrokeCap.Round)
    }
}

@Composable
internal fun Smiley() {
    // Radius 7.5dp plus half the 2.5dp stroke reaches 8.75dp, which fits inside the 9dp half-width
    // of the box.
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        val s = 2.5.dp.toPx()
        drawCircle(
            ink,
            radius = 7.5.dp.toPx(),
            center = center,
            style = Stroke(width = s, cap = StrokeCap.Round),
        )
        // Eyes sit 2dp above centre and 2.8dp to either side.
        val eyeY = center.y - 2.dp.toPx()
        drawCircle(ink, 1.3.dp.toPx(), Offset(center.x - 2.8.dp.toPx(), eyeY))
        drawCircle(ink, 1.3.dp.toPx(), Offset(center.x + 2.8.dp.toPx(), eyeY))
        val smile = 4.dp.toPx()
        // The arc's bounding square is 8dp wide, centred 0.5dp below centre; angles run clockwise
        // from three o'clock, so 20° through 160° traces the lower curve of a smile.
        drawArc(
            ink,
            startAngle = 20f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(center.x - smile, center.y + 0.5.dp.toPx() - smile),
            size = androidx.compose.ui.geometry.Size(smile * 2, smile * 2),
            style = Stroke(width = s, cap = StrokeCap.Round),
        )
    }
}


/*
 * Renders a tappable mood sticker for an optional vibe and reports taps through onClick. The outer
 * box keeps at least a 48 dp touch target, shrinks while pressed through the shared interaction
 * source, and gives a haptic tick on touch. It also replaces all inner semantics with one button
 * description. The inner 38 dp sticker is tinted by the vibe and crossfades its pixel art when the
 * vibe changes.
 */

// Mood sticker button: draws the sticker, scales it while pressed
// and sets its accessibility semantics.
@Composable
fun MoodStickerButton(
    vibe: Vibe?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag drives both the press scale and the choice between an instant snap and a 180 ms
    // crossfade.
    val reduceMotion = rememberAnimationsOff()
    val haptic = LocalView.current
    // Own source shared with the touch handler so the press shrink works.
    val interaction = remember { MutableInteractionSource() }
    val scale = pressScale(interaction, 0.94f, reduceMotion)
    // A null vibe picks the empty-sticker description, so screen readers never read a missing
    // label.
    val a11yLabel = if (vibe != null) {
        stringResource(R.string.vibe_sticker_a11y, vibe.label)
    } else {
        stringResource(R.string.vibe_sticker_empty_a11y)
    }
    val actionLabel = stringResource(R.string.vibe_sticker_hint)
    Box(
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .testTag("mood_sticker")
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clearAndSetSemantics {
                contentDescription = a11yLabel
                role = Role.Button
                onClick(label = actionLabel) {
                    onClick()
                    true
                }
            }
            .clickable(interactionSource = interaction, indication = null) {
                haptic.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .sticker(
                    vibe?.tint ?: Color.White,
                    14.dp,
                    2.dp,
                    3.dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Crossfade(
                targetState = vibe,
                animationSpec = if (reduceMotion) snap() else tween(180),
                label = "vibe",
            ) { current ->
                PixelSticker(vibe = current, modifier = Modifier.size(24.dp))
            }
        }
    }
}


/** The mood sticker's art: the vibe's emoji, or the plain smiley while no vibe is set. */
@Composable
private fun PixelSticker(vibe: Vibe?, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        if (vibe == null) Smiley() else Emoji(vibe.emoji, 18)
    }
}

/** Named colours of the mood card and picker, taken from the app palette. */
private object SmColors {
    /** Ink at 70%, for notes. */
    val Ink2: Color = SelmelioColors.InkSoft
    /** Ink at 50%, for labels and prompts. */
    val Ink3: Color = ink.copy(alpha = 0.5f)
    /** The outline ink. */
    val Border: Color = ink
    /** Full ink, for titles and the picked vibe. */
    val PawBrownDeep: Color = ink
    /** The fixed wash under your own pet. */
    val PetTansuk: Color = SelmelioColors.Pink
}

/** The paw prints shown in the mood card's title badge. */
private const val Paws = "\uD83D\uDC3E"

/** A small round badge: [glyph] in [glyphInk] on [fill], inside a [border] ring. */
@Composable
private fun MiniFavicon(glyph: String, fill: Color, glyphInk: Color, border: Color, modifier: Modifier = Modifier) {
    Box(
        modifier.size(20.dp).background(fill, CircleShape).border(1.5.dp, border, CircleShape).clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, fontSize = fixedSp(11), color = glyphInk)
    }
}

/** A white sticker chip around [content]; a tap anywhere on it calls [onClick]. */
@Composable
private fun SmChip(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier.sticker(Color.White, 16.dp, 2.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * One pet drawn with its own hue and ears over a soft [watercolor] wash at its feet. It bobs only
 * while [animateIdle]; screen readers hear [contentDescription].
 */
@Composable
private fun PetSprite(
    pet: PetState,
    watercolor: Color,
    modifier: Modifier = Modifier,
    animateIdle: Boolean,
    contentDescription: String,
) {
    val clock = rememberBobClock(!animateIdle)
    val look = PetLook(pet.design.hue, pet.design.ears, gear = pet.outfit)
    Canvas(modifier.clearAndSetSemantics { this.contentDescription = contentDescription }) {
        drawOval(
            watercolor.copy(alpha = 0.6f),
            topLeft = Offset(size.width * 0.15f, size.height * 0.78f),
            size = Size(size.width * 0.7f, size.height * 0.18f),
        )
        drawPet(look, if (animateIdle) clock.value else 0.0, calm = !animateIdle)
    }
}


/*
 * Draws the home screen's mood card and the sheet where you set or clear your own vibe check.
 * MoodCard lays out two MoodSide columns, one per partner, and hands every tap to onOpen.
 * MoodPickerSheet keeps a local draft of the picked vibe and the note, seeded from mine. Its save
 * and delete buttons run the suspend callbacks onSet and onClear in a coroutine, with a busy flag
 * guarding each call. The sheet closes itself only when a callback returns true.
 */

/**
 * Mood card: shows each of the two current vibe checks (left = you, right = them),
 * or an invite to record "how I'm feeling" on an empty side.
 *
 * [questionPurple] is the shared accent, not a per-tone colour.
 */
@Composable
fun MoodCard(
    couple: CoupleState,
    mine: VibeCheck?,
    theirs: VibeCheck?,
    questionPurple: Color,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is one tap target, because SmChip receives onOpen as its click handler and
    // the column sits inside it.
    SmChip(onOpen, modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MiniFavicon(
                    Paws, questionPurple, SmColors.Ink2, SmColors.Border,
                    Modifier.padding(end = 5.dp),
                )
                // weight(1f) gives the title all the width the favicon and call-to-action leave
                // over, which pushes the call-to-action text to the row's end.
                Text(
                    stringResource(R.string.daily_mood_title),
                    modifier = Modifier.weight(1f),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    color = SmColors.PawBrownDeep,
                )
                Text(
                    stringResource(R.string.daily_mood_cta),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    color = SmColors.Ink3,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Both sides take weight(1f), so they split the width equally after the 10dp gap,
            // whatever each one shows.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Your side always uses the fixed SmColors.PetTansuk watercolor rather than a tone
                // read from couple.me. It is the same colour the picker sheet gives your sprite.
                MoodSide(
                    "MY DREAMI",
                    couple.myPet,
                    mine,
                    SmColors.PetTansuk,
                    Modifier.weight(1f),
                )
                MoodSide(
                    "THEIR DREAMI",
                    couple.theirPet,
                    theirs,
                    // The partner's own tone.
                    Color(hueColor(couple.theirPet.design.hue)),
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Draws one partner's side: a 34dp sprite, then a text column. The label is both the heading and
 * the sprite's contentDescription, and idle animation is always off here.
 */
@Composable
private fun MoodSide(
    label: String,
    pet: PetState,
    vibe: VibeCheck?,
    spriteColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each dreami's image sits directly on the paper, with no circle behind it.
        PetSprite(
            pet = pet,
            watercolor = spriteColor,
            modifier = Modifier.size(34.dp),
            animateIdle = false,
            contentDescription = label,
        )
        // weight(1f) lets the text column fill the space beside the sprite, so long labels and
        // notes are cut off with an ellipsis after one line instead of widening the row.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                fontFamily = FontFamily.Monospace,
                fontSize = 9.sp,
                color = SmColors.Ink3,
                letterSpacing = 0.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null vibe means nothing has been recorded for that side, so only the add prompt
            // shows and no note line is drawn.
            if (vibe == null) {
                Text(
                    stringResource(R.string.daily_mood_add),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 11.sp,
                    color = SmColors.Ink3,
                )
            } else {
                // The vibe's catalog entry gives the emoji and label, which are joined by one
                // space into a single line.
                val meta = vibe.vibe
                Text(
                    "${meta.emoji} ${meta.label}",
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    color = SmColors.PawBrownDeep,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The note line shows only when the note is non-null and has a non-whitespace
                // character, so a note of "   " is treated like no note at all.
                vibe.note?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 10.sp,
                        color = SmColors.Ink2,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Sheet for setting or clearing your own vibe check, with an optional short note.
 */
@Composable
fun MoodPickerSheet(
    couple: CoupleState,
    mine: VibeCheck?,
    ui: MoodUi,
    onSet: suspend (Vibe, String) -> Boolean,
    onClear: suspend () -> Boolean,
    onDismissMessage: () -> Unit,
    onClose: () -> Unit,
) {
    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // picked and note take their starting values from mine on first composition only. remember has
    // no keys, so if mine changes while the sheet is open, the draft is not reset.
    var picked by remember { mutableStateOf(mine?.vibe) }
    var note by remember { mutableStateOf(mine?.note ?: "") }
    // busy is set before each launched call and cleared when it returns. While it is true, both
    // buttons are disabled, so a second tap cannot start a duplicate request.
    var busy by remember { mutableStateOf(false) }
    // Notes are limited to 60 characters once trimmed.
    val tooLong = note.trim().length > 60
    // Server text is shown as given unless it is blank, which falls back to the generic error, and
    // NoKey always shows the generic error. A null notice passes null, so no message is shown.
    val message = when (val notice = ui.message) {
        null -> null
        is MoodNotice.Server -> notice.text.ifBlank { stringResource(R.string.question_err_generic) }
        MoodNotice.NoKey -> stringResource(R.string.question_err_generic)
    }
    val title = stringResource(R.string.mood_picker_title)
    PaperSheet(title, onClose, message, onDismissMessage) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The larger 48dp sprite plays its idle animation unless animations are switched off.
            PetSprite(
                pet = couple.myPet,
                watercolor = SmColors.PetTansuk,
                modifier = Modifier.size(48.dp),
                animateIdle = !animationsOff,
                contentDescription = title,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip is made per Vibe entry, in declaration order, each sharing the row
                // equally. The picked one is marked only by a larger emoji, 20sp against 16sp.
                Vibe.entries.forEach { vibe ->
                    SmChip(
                        {
                            // The tick haptic fires on every tap, including a tap on the chip that
                            // is already picked.
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            picked = vibe
                        },
                        Modifier.weight(1f),
                    ) {
                        Text(
                            vibe.emoji,
                            modifier = Modifier.padding(8.dp),
                            fontSize = if (picked == vibe) 20.sp else 16.sp,
                        )
                    }
                }
            }
            // The field holds the raw, untrimmed text, and typing past the limit is never blocked.
            // isError turns on as soon as the trimmed length passes 60, so a note of 61 letters
            // with spaces around it shows as an error.
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                isError = tooLong,
                singleLine = true,
            )
            // The counter appears only while over the limit and counts trimmed characters, for
            // example "61/60".
            if (tooLong) {
                Text(
                    "${note.trim().length}/60",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    color = SmColors.Ink3,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // The delete button exists only when a vibe check is already saved, since there is
                // nothing to clear otherwise.
                if (mine != null) {
                    IconButton(
                        onClick = {
                            busy = true
                            scope.launch {
                                // busy is cleared whatever the result. On false the sheet stays
                                // open with its buttons enabled again, and it closes only on true.
                                val ok = onClear()
                                busy = false
                                if (ok) onClose()
                            }
                        },
                        enabled = !busy,
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = null)
                    }
                }
                // Save needs a picked vibe, a note within the limit and no call in flight. The
                // early return inside onClick also skips the call if picked is null.
                IconButton(
                    onClick = {
                        val vibe = picked ?: return@IconButton
                        busy = true
                        scope.launch {
                            // The note is sent trimmed, so "  hi " is saved as "hi". An empty note
                            // is sent as an empty string, never null.
                            val ok = onSet(vibe, note.trim())
                            busy = false
                            if (ok) {
                                // The confirm haptic plays only after a successful save, just
                                // before the sheet closes.
                                view.performHapticFeedback(confirmHaptic)
                                onClose()
                            }
                        }
                    },
                    enabled = picked != null && !tooLong && !busy,
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null)
                }
            }
        }
    }
}


/*
 * Renders the body of a mood picker sheet: a scrollable two-column grid of mood tiles above a
 * fixed footer holding the note field, the set button and an optional clear button. The chosen
 * mood, the note text and the clear-spinner flag live in MutableState objects owned by the caller,
 * so every tap handler writes into them and the next recomposition reflects the change. Tapping a
 * tile only records the selection. Set and clear each run their suspend callback in the given
 * scope and close the sheet only after that callback returns.
 */

// Content of the mood picker sheet: the mood tiles, the note field, the set button and the clear button.
@Composable
private fun MoodPickerSheetContent(
    couple: com.selmelio.core.model.CoupleState,
    animationsOff: Boolean,
    view: View,
    selected: MutableState<Vibe?>,
    noteTooLong: Boolean,
    scope: CoroutineScope,
    onSubmit: suspend (Vibe, String?) -> Unit,
    onClose: () -> Unit,
    ui: MoodUi,
    check: VibeCheck?,
    noteText: MutableState<String>,
    spinner: MutableState<Boolean>,
    onClear: suspend () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Scrollable content: heading and a two-column grid of mood tiles.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 6.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InkText(
                stringResource(R.string.mood_picker_sees, couple.partner.name, couple.theirPet.design.name),
                style = SelmelioType.body(13f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth(),
            )
            // Pairs the moods into rows, so five moods become [a,b], [c,d], [e].
            Vibe.entries.chunked(2).forEach { pair ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    pair.forEach { v ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            MoodTile(
                                v,
                                selected.value == v,
                                animationsOff,
                                remember(view, v) { { onMoodTap(view, v, selected) } },
                            )
                        }
                    }
                    // An empty weighted box fills the missing slot on an odd last row, so a lone
                    // tile stays half width instead of stretching across the row.
                    if (pair.size == 1) Box(Modifier.weight(1f))
                }
            }
        }

        // Fixed footer: top rule, optional inline note, set, clear.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF4F8))
                .drawBehind {
                    // Drawn behind the footer at its top edge before padding applies, giving a
                    // full-width 2dp rule over the footer.
                    drawRect(
                        color = ink,
                        size = Size(size.width, 2.dp.toPx()),
                    )
                }
                .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Note appears once a feeling is picked.
            if (selected.value != null) {
                // The unkeyed remember keeps the first writer lambda. That works because it only
                // assigns into the same noteText state.
                NoteField(
                    noteText.value,
                    noteTooLong,
                    remember { { txt: String -> noteText.value = txt } },
                    animationsOff,
                )
            }
            val setLabel = stringResource(R.string.mood_picker_set)
            // selected and noteText are not keys because confirmMood reads their current values
            // when the button is tapped, not when the lambda is built.
            val select = remember(view, scope, onSubmit, onClose) {
                { confirmMood(view, scope, selected, onSubmit, onClose, noteText) }
            }
            // Starts as the default pink and switches to the picked mood's own tint once a vibe is
            // selected.
            var tint = Color(0xFFFF5FA2)
            selected.value?.let { tint = it.tint }
            // Set needs a picked mood and is blocked while the note is too long or while any
            // operation is busy.
            var setEnabled = selected.value != null && !noteTooLong && !ui.busy
            // Busy is shown on set only when the work is not a clear. For example, after a clear
            // tap, spinner is true and ui.busy is true, so setBusy is false and the spinner
            // appears in the clear slot instead.
            var setBusy = ui.busy && !spinner.value
            PillButton(setLabel, select, Modifier.testTag("mood_set"), fill = tint, enabled = setEnabled, minHeight = 52.dp, busy = setBusy)
            // The clear control exists only when a check is present.
            check?.let {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // A spinner stands in for the clear button while a clear is in flight.
                    if (ui.busy && spinner.value) {
                        Box(Modifier.heightIn(min = 44.dp), contentAlignment = Alignment.Center) { InkSpinner(size = 18.dp) }
                    }
                    else {
                        Box(
                            Modifier
                                .alpha(if (ui.busy) 0.5f else 1f)
                                .testTag("mood_clear"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            SoftButton(
                                stringResource(R.string.mood_picker_clear),
                                remember(ui, view, scope, onClear, onClose) {
                                    { clearMood(ui, view, scope, spinner, onClear, onClose) }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun onMoodTap(
    view: android.view.View,
    vibe: Vibe,
    selected: androidx.compose.runtime.MutableState<Vibe?>,
) {
    // Gives a light tick for a tile selection, distinct from the confirm haptic used by set and
    // clear.
    view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
    selected.value = vibe
}

private fun confirmMood(
    view: android.view.View,
    scope: kotlinx.coroutines.CoroutineScope,
    selected: androidx.compose.runtime.MutableState<Vibe?>,
    onSubmit: suspend (Vibe, String?) -> Unit,
    onClose: () -> Unit,
    noteText: androidx.compose.runtime.MutableState<String>,
) {
    // With no mood picked this returns before any haptic or launch.
    val vibe = selected.value ?: return
    view.performHapticFeedback(confirmHaptic)
    scope.launch {
        // A blank note becomes null, so "   " is sent as null, while a non-blank note is passed
        // untrimmed.
        onSubmit(vibe, noteText.value.ifBlank { null })
        // onClose runs only after onSubmit returns. If onSubmit throws, the sheet stays open.
        onClose()
    }
}

private fun clearMood(
    ui: MoodUi,
    view: android.view.View,
    scope: kotlinx.coroutines.CoroutineScope,
    spinner: androidx.compose.runtime.MutableState<Boolean>,
    onClear: suspend () -> Unit,
    onClose: () -> Unit,
) {
    // Drops repeat taps while an operation is already running.
    if (ui.busy) return
    // Setting the flag before launching lets the next composition replace the clear button with
    // the spinner and keep the set button from showing busy.
    spinner.value = true
    view.performHapticFeedback(confirmHaptic)
    scope.launch {
        onClear()
        // The flag resets before closing, so reopening the sheet shows the clear button again.
        spinner.value = false
        onClose()
    }
}


/*
 * Draws one Vibe as a tappable tile, with its emoji above its label inside a sticker-styled column
 * tinted by the vibe. The `sel` flag drives three effects: a spring scale-up, larger values passed
 * to `sticker`, and a dashed outline drawn behind the content. The `dim` flag stops the scale-up
 * and makes any scale change jump instantly. The tile replaces its semantics with a single
 * selectable button, and that button's action calls the same `onClick` as a pointer tap.
 */

// === Emoji-tile vibe selector ===================================================

// One selectable mood tile: scales up and gets a dashed outline while selected.
@Composable
private fun MoodTile(v: Vibe, sel: Boolean, dim: Boolean, onClick: () -> Unit) {
    // The interaction source is remembered so `clickable` gets the same instance on every
    // recomposition. Because the indication is null, a tap shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    // The target is 1.03 only when `sel` is true and `dim` is false. For example, `sel` = true
    // with `dim` = true gives 1f, and `snap` applies that change in a single frame.
    val scale by animateFloatAsState(
        targetValue = if (sel && !dim) 1.03f else 1f,
        animationSpec = if (dim) snap() else spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "tile",
    )
    val outline = Color(0xFFFF4D3D)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .padding(6.dp)
            .drawBehind {
                // The outline is drawn after `padding`, so the offset of 6f * density px equals
                // the 6.dp padding. The stroke therefore lands on the tile's outer edge. At
                // density 2, it starts at (-12, -12) and is 24 px wider and taller than the padded
                // content.
                if (sel) {
                    // Outline reaches 6 px-per-density beyond the padded bounds on every side
                    drawRoundRect(
                        color = outline,
                        topLeft = Offset(-6f * density, -6f * density),
                        size = Size(size.width + 12f * density, size.height + 12f * density),
                        cornerRadius = CornerRadius(28f * density),
                        style = Stroke(
                            width = 3.5f * density,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(5f * density, 5f * density),
                            ),
                        ),
                    )
                }
            }
            .testTag("mood_tile_${v.name}")
            .clearAndSetSemantics {
                // Clearing the semantics hides the child text and emoji, so a screen reader
                // announces the label once, as one button.
                contentDescription = v.label
                role = Role.Button; selected = sel
                // Returning true reports that the accessibility click was handled.
                onClick { onClick(); true }
            }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .sticker(v.tint, 22.dp, if (sel) 5.dp else 2.dp, if (sel) 4.dp else 3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed 64.dp row gives every tile the same emoji height, so the labels below
            // start at the same offset.
            Box(Modifier.fillMaxWidth().height(64.dp).padding(top = 4.dp), contentAlignment = Alignment.Center) {
                Emoji(v.emoji, 40)
            }
            // The minimum height of 34.dp reserves room for short labels. Longer labels are cut to
            // three lines, ending with an ellipsis.
            InkText(
                v.label,
                style = SelmelioType.body(14f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                modifier = Modifier.heightIn(min = 34.dp).padding(start = 8.dp, end = 8.dp, bottom = 6.dp),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


/*
 * Draws the mood picker's note row: a single-line text field that slides and fades in, next to a
 * count of trimmed characters out of 60. The caller owns the text and the over flag, and edits
 * only go out through onChange, so the field itself does not cap the text. The visible count is
 * hidden from accessibility services, and the same figures are given to them as the field's state
 * description instead.
 */

// Note input with an animated fade-in and a character count.
@Composable
private fun NoteField(
    note: String,
    over: Boolean,
    onChange: (String) -> Unit,
    off: Boolean,
) {
    val focusManager = LocalFocusManager.current
    // Starting at 1 when off is set shows the row fully at once, with no entrance; otherwise it
    // starts invisible.
    val appear = remember { Animatable(if (off) 1f else 0f) }
    // Keyed on Unit, so the 300 ms animation runs once when the row enters composition, not on
    // each keystroke; with off set it does nothing.
    LaunchedEffect(Unit) { if (!off) appear.animateTo(1f, tween(300)) }
    // Counts trimmed text, so "  hi  " gives 2 while the field still holds 6 characters.
    val length = note.trim().length
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val countA11y = stringResource(R.string.mood_picker_count_a11y, length, 60)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                alpha = appear.value
                // At appear 0 the row sits 12 dp low and is transparent; at 0.5 it is 6 dp low and
                // half visible; at 1 it is in place. Reading the value inside graphicsLayer
                // applies each frame at draw time instead of recomposing the row.
                translationY = (1f - appear.value) * 12.dp.toPx()
            }
            .sticker(Color.White, radius = 16.dp, lift = 0.dp, line = 3.dp)
            .heightIn(min = 46.dp)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Done key only clears focus; it does not send the note anywhere.
        BasicTextField(
            value = note,
            onValueChange = onChange,
            singleLine = true,
            textStyle = SelmelioType.body(16f, FontWeight.ExtraBold),
            cursorBrush = SolidColor(ink),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            modifier = Modifier
                .weight(1f)
                .testTag("mood_note")
                .semantics { stateDescription = countA11y },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Tests the raw note, so whitespace-only text hides the hint even though the
                    // count reads 0.
                    if (note.isEmpty()) {
                        InkText(
                            stringResource(R.string.mood_picker_note),
                            SelmelioType.body(16f, FontWeight.ExtraBold).let {
                                // The hint reuses the field's text style at 45% of its own alpha.
                                it.copy(color = it.color.copy(alpha = 0.45f))
                            },
                        )
                    }
                    // Drawn after the hint, so typed text and cursor sit on top of it.
                    inner()
                }
            },
        )
        // The count is dimmed below 60 and fully opaque at 60 or more, but only the caller's over
        // flag adds the red pill behind it.
        InkText(
            stringResource(R.string.mood_picker_count, length, 60),
            SelmelioType.body(12f, FontWeight.Black).copy(
                color = ink.copy(
                    alpha = if (length < 60) 0.5f else 1f,
                ),
                fontFeatureSettings = "tnum",
            ),
            modifier = Modifier
                .then(
                    if (over) Modifier
                        .background(
                            Color(0xFFFF4D3D),
                            RoundedCornerShape(50),
                        )
                        .border(2.dp, ink, RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                    else Modifier,
                )
                .testTag("mood_count")
                .clearAndSetSemantics { },
        )
    }
}


/*
 * Draws the partner's mood as a tilted, lifted sticker card that reads as locked until the mood is
 * an open check. The open check's vibe supplies the tint, emoji and label, and its note supplies
 * the caption. Scale combines a one-shot spring pop keyed on the mood with a press factor driven
 * by the bubble's own interaction source. Semantics are replaced by a single button description,
 * so screen readers hear one summary instead of each child text.
 */

/**
 * Partner's mood card: a tilted sticker with the partner's vibe emoji, label and note, or a
 * locked state while the mood is not open. Pops in with a spring scale once per [mood] unless
 * animations are off; a tap gives haptic feedback and calls [onClick].
 */
@Composable
fun PartnerMoodBubble(
    mood: PartnerMood,
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When true, the pop starts at 1f and the effect below never animates, so the card appears at
    // full size at once.
    val reduce = rememberAnimationsOff()
    val view = LocalView.current

    // Own source so the press scale follows presses on this bubble only.
    val source = remember { MutableInteractionSource() }
    // Multiplied with the pop in the graphics layer: a press during the first frame of the pop
    // gives 0.9 × 0.97 = 0.873.
    val press = pressScale(source, 0.97f, reduce)

    // One-shot pop, restarted when the mood object changes (Locked vs Open, or a different open).
    val pop = remember(mood) { Animatable(if (reduce) 1f else 0.9f) }
    // Keyed on the same mood as the Animatable, so a new mood cancels any running spring and
    // starts again from a fresh 0.9.
    LaunchedEffect(mood) {
        if (!reduce) pop.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
    }

    // Null for every non-open mood; all later branches treat null as the locked state.
    val open = mood as? PartnerMood.Open
    val a11y = if (open == null) {
        stringResource(R.string.mood_card_locked_a11y)
    } else if (!open.check.note.isNullOrBlank()) {
        // The non-null assertion rests on the blank check in the condition just above.
        stringResource(R.string.mood_card_a11y_note, name, open.check.vibe.label, open.check.note!!)
    } else {
        stringResource(R.string.mood_card_a11y, name, open.check.vibe.label)
    }
    // Used only as the label of the semantic click action, not shown on screen.
    val hint = stringResource(R.string.mood_card_hint)

    // The raised z-index paints the lifted bubble over siblings it overlaps after moving up.
    Box(Modifier.fillMaxWidth().zIndex(1f), contentAlignment = Alignment.Center) {
        Row(
            modifier = modifier
                .widthIn(max = 320.dp)
                // Lift the bubble 30dp upward; the reported height shrinks by the same amount.
                .layout { m, constraints ->
                    val placeable = m.measure(constraints)
                    val lift = 30.dp.roundToPx()
                    // Example at density 3: a 120px tall row lifts by 90px and reports 30px; a row
                    // shorter than the lift reports 0 rather than a negative height.
                    layout(placeable.width, (placeable.height - lift).coerceAtLeast(0)) {
                        placeable.placeRelative(0, -lift)
                    }
                }
                .graphicsLayer { scaleX = pop.value * press; scaleY = pop.value * press }
                .rotate(-1.5f)
                .testTag("partner_mood_bubble")
                .clearAndSetSemantics {
                    // Child texts are cleared, so this string is the whole spoken content.
                    contentDescription = a11y
                    role = Role.Button
                    // Returning true reports the action as handled; this path calls onClick
                    // without the haptic tick.
                    onClick(label = hint) { onClick(); true }
                }
                .clickable(source, null) {
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onClick()
                }
                .sticker(open?.check?.vibe?.tint ?: Color(0xFFD9CDD3), 20.dp, 3.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fallback glyph shown in the locked state, at size 28.
            Emoji(open?.check?.vibe?.emoji ?: "\uD83D\uDD12", 28)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f, fill = false),
            ) {
                InkText(
                    text = open?.check?.vibe?.label ?: stringResource(R.string.chat_vibe_locked),
                    style = SelmelioType.body(15f, FontWeight.Black),
                )
                // Locked second line uses the same ink colour with alpha set to 0.6.
                if (open == null) {
                    val style = SelmelioType.body(12f, FontWeight.Black)
                    InkText(
                        text = stringResource(R.string.vibe_locked_line),
                        style = style.copy(color = style.color.copy(alpha = 0.6f)),
                    )
                } else if (!open.check.note.isNullOrBlank()) {
                    // Caption only when there is one.
                    InkText(
                        text = open.check.note!!, style = SelmelioType.hand(19f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}


/*
 * Shows the latest mood in a PaperSheet and lets the user answer with a gesture; momentLabel turns
 * the mood's timestamp into a caption relative to today. PartnerMoodCard formats that time through
 * momentLabel using the injected clock and sends each tapped gesture out through onReply. A local
 * replied flag links the tap handler to a LaunchedEffect, which waits and then calls onClose, so
 * the card closes itself only after a reply.
 */

/**
 * Labels a moment relative to [now]: as today, as yesterday, or by its short
 * weekday, each with the short local time in lower case.
 */
@Composable
internal fun momentLabel(
    at: Instant,
    now: Instant,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // The time uses the default locale's short style and is then lowercased, so "9:05 PM" becomes
    // "9:05 pm".
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .format(at.atZone(zone)).lowercase()
    // Both instants are converted in the same zone, so the comparison is by calendar date rather
    // than by elapsed hours: 23:50 the previous day and 00:10 now are twenty minutes apart but
    // still read as yesterday.
    val day = at.atZone(zone).toLocalDate()
    val today = now.atZone(zone).toLocalDate()
    // Matching is by date equality, and today is checked first. Every other date falls to the
    // weekday branch, including future dates and dates a week or more old, so an eight-day-old
    // moment shows the same weekday as one from a day ago.
    return when (day) {
        today -> stringResource(R.string.mood_card_today, time)
        today.minusDays(1) -> stringResource(R.string.mood_card_yesterday, time)
        else -> {
            // The "EEE" pattern gives the default locale's abbreviated weekday, such as "Mon".
            val wd = DateTimeFormatter.ofPattern("EEE").format(at.atZone(zone))
            stringResource(R.string.mood_card_weekday, wd, time)
        }
    }
}

/** The partner's mood as one big glyph: the vibe's emoji, or a lock while the mood is locked. */
@Composable
private fun PartnerMoodSigil(mood: Vibe?, size: Dp) {
    Emoji(mood?.emoji ?: "\uD83D\uDD12", size.value.toInt())
}

/** A round reply button for one gesture, showing its short name and speaking its long name. */
@Composable
private fun GestureOrb(kind: GestureKind, size: Dp, onClick: () -> Unit) {
    val spoken = stringResource(longName(kind))
    Box(
        Modifier
            .size(size)
            .sticker(Color.White, size / 2, 2.dp, 2.dp)
            .clearAndSetSemantics {
                contentDescription = spoken
                role = Role.Button
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(shortName(kind)),
            fontSize = fixedSp(9),
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A paper sheet headed with the partner's name that shows their mood, plus a
 * row of reply orbs — tap one to send a reply back. Dismissing the sheet
 * closes it. After a reply is sent, the sheet stays open briefly and then
 * closes.
 */
@Composable
fun PartnerMoodCard(
    couple: CoupleState,
    mood: PartnerMood?,
    onReply: (GestureKind) -> Unit,
    onClose: () -> Unit,
    now: () -> Instant = Instant::now,
) {
    val view = LocalView.current
    val partnerName = couple.partner.name
    val partnerZone = couple.partner.timeZone
    // This flag starts false, and only a reply tap sets it true.
    var replied by remember { mutableStateOf(false) }
    // The effect is keyed on replied, so it runs once with false and does nothing, then restarts
    // when a tap flips the flag. Later taps set the same value, so they call onReply without
    // restarting the timer. If the card leaves composition before the delay ends, the effect is
    // cancelled and onClose is not called from here.
    LaunchedEffect(replied) {
        if (replied) {
            // Keep the sheet up for a moment after the reply before closing.
            delay(1100)
            onClose()
        }
    }
    PaperSheet("", onClose, null, {}) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(horizontal = 24.dp).padding(top = 14.dp, bottom = 18.dp),
        ) {
            Text(
                text = stringResource(R.string.mood_card_header, partnerName).uppercase(),
                style = MaterialTheme.typography.bodySmall.copy(
                    letterSpacing = MaterialTheme.typography.labelMedium.letterSpacing,
                ),
                color = SelmelioColors.InkSoft,
            )
            // With no mood, only the header and the reply orbs appear, so a reply can still be
            // sent.
            if (mood != null) {
                // A locked mood has no readable check, so its vibe and note are null.
                val open = (mood as? PartnerMood.Open)?.check
                val setAt = when (mood) {
                    is PartnerMood.Open -> mood.setAt
                    is PartnerMood.Locked -> mood.setAt
                }
                // The glyph crossfades when a different answer arrives.
                AnimatedContent(targetState = open?.vibe, label = "ptn-mood-glyph") { m ->
                    PartnerMoodSigil(mood = m, size = 88.dp)
                }
                Text(
                    text = open?.vibe?.label ?: stringResource(R.string.chat_vibe_locked),
                    style = MaterialTheme.typography.labelMedium.copy(fontStyle = FontStyle.Italic),
                    color = SelmelioColors.InkSoft,
                )
                Text(
                    text = if (open == null) stringResource(R.string.vibe_locked_line) else open.note.orEmpty(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = ink,
                    textAlign = TextAlign.Center,
                )
                HorizontalDivider(Modifier.fillMaxWidth().padding(top = 2.dp), Dp.Hairline, ink.copy(alpha = 0.2f))
                // Days are counted in the partner's zone rather than the device zone, and now() is
                // read again on every recomposition. A zone that can't be read falls back to the
                // device zone.
                Text(
                    text = momentLabel(setAt, now(), runCatching { ZoneId.of(partnerZone) }.getOrDefault(ZoneId.systemDefault())),
                    style = MaterialTheme.typography.labelMedium,
                    color = ink.copy(alpha = 0.5f),
                )
            }
            // One reply orb per gesture; picking one sends it and closes the
            // sheet after a short hold.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()),
            ) {
                // There is one orb per GestureKind constant, shown in declaration order.
                GestureKind.entries.forEach { kind ->
                    GestureOrb(kind = kind, size = 44.dp, onClick = {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        onReply(kind)
                        replied = true
                    })
                }
            }
        }
    }
}
