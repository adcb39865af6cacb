/*
 * Builds the home screen's baby visuals: view tags, transform sets for the hatch and lean
 * animations, and phase tracking that decides when the hatch animation plays. shownPhase snapshots
 * a kid's baby as its babyId paired with a phase. Passing an older and a newer snapshot to
 * babyHatchDue returns true only when the same baby moves from EGG to HATCHED. Composable helpers
 * turn names and notices into localized strings.
 */
package com.selmelio.app.home

import androidx.compose.animation.Crossfade
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.PetCanvas
import com.selmelio.app.pet.PetMood
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.app.signin.InkField
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.rules.BabyCard
import com.selmelio.core.rules.BabyRules
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tags for finding the baby views; the name tag's value alone lacks the home prefix.
 */
const val HOME_BABY_BUDDY_TAG = "homeBabyBuddy"
const val HOME_BABY_CARD_TAG = "homeBabyCard"
const val HOME_BABY_EGG_TAG = "homeBabyEgg"
const val HOME_BABY_HATCH_EGG_TAG = "homeBabyHatchEgg"
const val HOME_BABY_HATCH_PET_TAG = "homeBabyHatchPet"
const val HOME_BABY_HATCH_TAG = "homeBabyHatch"
const val HOME_BABY_LEAN_TAG = "homeBabyLean"
const val HOME_BABY_NAME_TAG = "babyName"
const val HOME_BABY_OTHER_TAG = "homeBabyOther"

/** Semantics key carrying the current [BabyTransforms] of the baby views. */
val BabyTransformKey = SemanticsPropertyKey<BabyTransforms>("BabyTransform")

/** Transforms for the hatch animation. [still] freezes it; otherwise [leaning] drives the lean while
 *  [eggGone] fades the egg and [popped] grows the baby. */
fun babyHatchTransforms(
    still: Boolean,
    leaning: Float,
    eggGone: Float,
    popped: Float,
): BabyTransforms =
    if (still) {
        // Still pose: the angle, offset and lean slots are zero. The egg and baby slots still
        // follow eggGone and popped, clamped to 0..1, so a frozen animation can still show its end
        // state.
        BabyTransforms(
            0f, 0f, 0f, 1f,
            1f - eggGone.coerceIn(0f, 1f),
            1f,
            popped.coerceIn(0f, 1f),
            0f, 0f,
        )
    } else {
        // Worked values: leaning 0 gives -30 in the first slot and zero lean; leaning 1 gives -16,
        // 10 and 1, with lean -7 degrees and dy -10. Popped 0 maps the sixth slot to 0.3 and
        // popped 1 maps it to 1.
        BabyTransforms(
            -30f + 14f * leaning,
            leaning * 10f,
            leaning.coerceIn(0f, 1f),
            1f - eggGone * 0.99f,
            1f - eggGone.coerceIn(0f, 1f),
            0.7f * popped + 0.3f,
            popped.coerceIn(0f, 1f),
            -7f * leaning + 0f,
            leaning * -10f + 0f,
        )
    }

/** No-hatch lean pose — just the baby's lean, everything else at rest. */
fun babyLeanTransforms(still: Boolean, lean: Float): BabyTransforms =
    babyHatchTransforms(still = still, leaning = lean, eggGone = 0f, popped = 0f).let {
        // Only the lean pair is taken from the hatch math, so a still pose has zero lean. Every
        // other slot is reset to its rest value.
        BabyTransforms(
            0f, 0f, 0f, 1f, 1f, 1f, 1f,
            it.leanDegrees, it.leanDy,
        )
    }

/** The phase to show for a kid — hatched dominates, then egg, then nothing. Keyed by babyId so a NEW
 *  baby isn't mistaken for progress on the old one. */
fun HomeBaby?.shownPhase(): Pair<String?, BabyShownPhase>? =
    when {
        this == null -> null
        // Hatched is checked before the card, so a baby with a hatched value reports HATCHED
        // whatever its card is.
        hatched != null -> babyId to BabyShownPhase.HATCHED
        card is BabyCard.Egg -> babyId to BabyShownPhase.EGG
        else -> null
    }

/** True iff a live EGG for the SAME baby advanced to HATCHED — the one transition that should animate. */
fun babyHatchDue(old: Pair<String?, BabyShownPhase>?, now: Pair<String?, BabyShownPhase>?): Boolean =
    old != null && now != null && old.second == BabyShownPhase.EGG &&
        now.second == BabyShownPhase.HATCHED && old.first == now.first

/** The baby's name, or a fallback string when [babyNameOrNull] gives none. */
@Composable
fun babyDisplayName(name: String, locked: Boolean): String =
    babyNameOrNull(name, locked) ?: stringResource(R.string.baby_our_baby)

/** Render a [BabyNotice] to its text. [BabyNotice.Hatched] falls back to a generic line when the name
 *  is `null`. */
@Composable
fun babyNoticeText(notice: BabyNotice): String = when (notice) {
    is BabyNotice.Asked -> stringResource(R.string.baby_asked_notice, notice.partner)
    BabyNotice.Egg -> stringResource(R.string.baby_egg_notice)
    is BabyNotice.PartnerYes -> stringResource(R.string.baby_partner_yes, notice.partner)
    BabyNotice.MaybeLater -> stringResource(R.string.baby_maybe_later)
    is BabyNotice.Hatched -> notice.name?.let { stringResource(R.string.baby_hatched_named, it) }
        ?: stringResource(R.string.baby_hatched_plain)
    // A missing key and a failed send both show the same generic error text.
    BabyNotice.NoKey, BabyNotice.SendFailed -> stringResource(R.string.question_err_generic)
    BabyNotice.KeyMismatch -> stringResource(R.string.make_blocked_mismatch)
    is BabyNotice.Failed -> notice.text
}

/** A stable key for the card's state, keyed by kind only — never by its content. */
private fun BabyCard.key(): String = when (this) {
    // Cards that carry data map by kind alone, so changing their contents keeps the same key.
    BabyCard.Propose -> "propose"
    BabyCard.Waiting -> "waiting"
    is BabyCard.Asked -> "asked"
    is BabyCard.Egg -> "egg"
}


/*
 * Draws the baby-name card for each BabyCard state except Egg, which renders nothing: a proposal
 * form, a waiting state with a way to drop the proposal, or an incoming ask with Yes and Not now
 * buttons. The card keeps no domain state of its own. It reports every action through the caller's
 * callbacks and reacts to the busy flag the caller passes back. Local state covers only the appear
 * animation, the previous card (used to detect a new ask), and which action was tapped while busy.
 */

/**
 * The baby-name proposal card. Pure state: every action arrives as a callback
 * the caller owns.
 */
@Composable
fun BabyProposalCard(
    card: BabyCard,
    coupleId: String,
    partner: String,
    waitingName: String?,
    busy: Boolean,
    onPropose: (String) -> Unit,
    onAccept: () -> Unit,
    onDrop: () -> Unit,
    modifier: Modifier = Modifier,
    announce: ((String) -> Unit)? = null,
    prefillName: String = "",
) {
    // An Egg has no card here.
    if (card is BabyCard.Egg) return

    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    // A caller-supplied announce lambda replaces the View's own accessibility announcement, so the
    // card can announce without a real View behind it.
    val announceIt: (String) -> Unit = announce ?: { view.announceForAccessibility(it) }

    // Each new card blooms in: a spring, or a short tween when animations are off.
    val appear = remember(card.key()) { Animatable(0f) }
    // The Animatable is remembered per key(card), so a changed key creates a fresh one at 0 and
    // this effect animates it again to 1.
    LaunchedEffect(card.key(), animationsOff) {
        if (animationsOff) appear.animateTo(1f, tween(200))
        else appear.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 250f))
    }

    // Announce an ask only when it newly arrives.
    val prev = remember { mutableStateOf(card) }
    // This string is resolved here during composition because stringResource cannot be called
    // inside the effect below.
    val askedCue = stringResource(R.string.baby_asked_announce, partner)
    LaunchedEffect(card) {
        // prev starts as the first card, so an Asked card shown on first composition is not
        // announced. A Waiting to Asked change announces, while one Asked card replaced by another
        // Asked card does not.
        if (card is BabyCard.Asked && prev.value !is BabyCard.Asked) announceIt(askedCue)
        prev.value = card
    }

    // The tapped action, cleared once the card is no longer busy.
    val tapped = remember { mutableStateOf("") }
    // This also runs on first composition. Because tapped is cleared whenever busy turns false, a
    // tapped value can only outlive the busy period that follows the tap.
    LaunchedEffect(busy) { if (!busy) tapped.value = "" }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("homeBabyCard")
            .graphicsLayer {
                // With animations off the card only fades in. Otherwise it also grows from zero
                // scale to full size along the same 0 to 1 value.
                alpha = appear.value
                if (!animationsOff) {
                    scaleX = appear.value
                    scaleY = appear.value
                }
            }
            .sticker(Color(0xFFFFE3EE), 24.dp, 5.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when (card) {
            BabyCard.Propose -> {
                // done is true only after a propose tap and while busy stays true; the effect
                // above resets it as soon as busy clears.
                val done = tapped.value == "propose"
                ProposeBody(coupleId, partner, busy, done, prefillName) { name ->
                    tapped.value = "propose"
                    // The tap is recorded before the caller's callback runs, so done is already
                    // true when the caller sets busy.
                    onPropose(name)
                }
            }

            BabyCard.Waiting -> {
                // A null waitingName stays null; otherwise a question mark is appended, so "Ada"
                // becomes "Ada?".
                BabyHeader(
                    stringResource(R.string.baby_waiting_title, partner),
                    waitingName?.let { "$it?" },
                    stringResource(R.string.baby_waiting_a11y, partner),
                )
                // Dropping the proposal takes one tap, no confirmation.
                val neverMindHint = stringResource(R.string.baby_never_mind_hint)
                val neverMind = stringResource(R.string.baby_never_mind)
                SoftButton(
                    neverMind,
                    Color.White,
                    {
                        // This button is disabled while busy, which keeps a second drop from being
                        // sent while one is in flight.
                        tapped.value = "drop"
                        onDrop()
                    },
                    Modifier.fillMaxWidth().semantics { stateDescription = neverMindHint },
                    TextAlign.Center,
                    !busy,
                )
            }

            is BabyCard.Asked -> {
                BabyHeader(
                    stringResource(R.string.baby_asked_title, partner, card.name),
                    stringResource(R.string.baby_asked_subtitle),
                    stringResource(R.string.baby_asked_a11y, partner, card.name),
                )
                val yesHint = stringResource(R.string.baby_yes_hint)
                val notNowHint = stringResource(R.string.baby_not_now_hint)
                // The buttons are built as lambdas taking a Modifier so both layouts below share
                // one definition and pass their own width: full width when stacked, equal weight
                // in a row.
                val yesButton = @Composable { buttonModifier: Modifier ->
                    SoftButton(
                        stringResource(R.string.baby_yes),
                        Color.White,
                        {
                            tapped.value = "accept"
                            onAccept()
                        },
                        buttonModifier.semantics { stateDescription = yesHint },
                        TextAlign.Center,
                        !busy,
                    )
                }
                val notNowButton = @Composable { buttonModifier: Modifier ->
                    SoftButton(
                        stringResource(R.string.baby_not_now),
                        Color.White,
                        {
                            // This records the same "drop" value as the Waiting card's button and
                            // calls the same onDrop callback.
                            tapped.value = "drop"
                            onDrop()
                        },
                        buttonModifier.semantics { stateDescription = notNowHint },
                        TextAlign.Center,
                        !busy,
                    )
                }
                // At a font scale of 1.3 or more the buttons stack. At 1.15 they sit side by side,
                // each taking half the row minus the 8dp gap.
                if (LocalDensity.current.fontScale >= 1.3f) {
                    // Stacked at large fonts: Yes above Not now.
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        yesButton(Modifier.fillMaxWidth())
                        notNowButton(Modifier.fillMaxWidth())
                    }
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        yesButton(Modifier.weight(1f))
                        notNowButton(Modifier.weight(1f))
                    }
                }
            }

            is BabyCard.Egg -> Unit
        }
    }
}


/*
 * Plays a confirm haptic when a baby notice turns into an egg, through the caller's confirm
 * callback when one is given and the view's own haptic otherwise.
 */

/**
 * HapticFeedbackConstants.CONFIRM exists only from API 30 (R), so older devices use LONG_PRESS
 * instead. The result of performHapticFeedback is passed through.
 */
private fun View.confirmHaptic(): Boolean =
    performHapticFeedback(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS)

// Fires the confirm feedback once when the notice turns into an egg; falls back to a view haptic without a callback.
@Composable
fun BabyAcceptHaptic(notice: BabyNotice, confirm: (() -> Unit)?) {
    val view = LocalView.current
    // Starts as the first notice, so a card that is already an egg on first composition does not
    // fire.
    var last by remember { mutableStateOf(notice) }
    LaunchedEffect(notice) {
        // Fires only on a change from another value into Egg. A repeated Egg does not restart the
        // effect.
        if (notice == BabyNotice.Egg && last != BabyNotice.Egg) {
            (confirm ?: { view.confirmHaptic() }).invoke()
        }
        // Updated after the check, so the next change is compared with this notice.
        last = notice
    }
}


/*
 * Renders the baby-name proposal form: a header, a labelled name field and a button that passes
 * the entered name to the caller through onPropose. The name is saveable local state that every
 * edit updates through BabyRules.babyName. The same rule decides whether the button is enabled.
 * Both the keyboard's Done action and the button clear focus through one focus manager.
 */

// Baby-name proposal body: header, the name field with its semantics and keyboard
// handling, and the propose button.
@Composable
private fun ProposeBody(
    coupleId: String, partner: String, busy: Boolean, spinning: Boolean, prefill: String,
    onPropose: (String) -> Unit,
) {
    // Keyed by coupleId so it resets between couples but survives a rotation.
    var name by rememberSaveable(coupleId) { mutableStateOf(prefill) }
    // Captured once so the IME Done action and the button click dismiss the keyboard the same way.
    val focus = LocalFocusManager.current
    BabyHeader(stringResource(R.string.baby_propose_title),
        stringResource(R.string.baby_propose_subtitle), stringResource(R.string.baby_make_a11y))
    val nameLabel = stringResource(R.string.baby_name_label)
    val nameHint = stringResource(R.string.baby_name_hint)
    Column {
        // clearAndSetSemantics removes this visible label from the accessibility tree; nameLabel
        // is passed again to InkField below.
        InkText(nameLabel, SelmelioType.body(13f, FontWeight.Black),
            Modifier.padding(bottom = 4.dp).clearAndSetSemantics {})
        // Replace the input with its normalized form only when normalizing changes more than whitespace.
        val onNameChange: (String) -> Unit = { newName: String ->
            name = if (BabyRules.babyName(newName) != newName.trim())
                BabyRules.babyName(newName) else newName
        }
        // The hint is exposed as the field's stateDescription, and the babyName test tag lets
        // tests locate this field.
        InkField(name, onNameChange, "",
            nameLabel,
            Modifier.testTag("babyName").semantics(mergeDescendants = false) { stateDescription = nameHint },
            KeyboardOptions(imeAction = ImeAction.Done),
            KeyboardActions(onDone = { focus.clearFocus() }),
            46.dp, 14.dp)
        }
    // The partner's name is supplied as the format argument of the hint string.
    val proposeHint = stringResource(R.string.baby_propose_hint, partner)
    // Enabled only while the normalized name is non-empty and no request is busy; the spinner
    // shows only when spinning and busy are both true.
    PillButton(stringResource(R.string.baby_propose_button),
        {
            focus.clearFocus()
            // Receives the field text as stored, which may still hold whitespace the change
            // handler left in place.
            onPropose(name)
    },
        Modifier.semantics(mergeDescendants = false) { stateDescription = proposeHint },
        enabled = BabyRules.babyName(name).isNotEmpty() && !busy, minHeight = 46.dp,
        busy = spinning && busy)
}


/*
 * Shows the baby egg badge: a canvas-drawn egg that wobbles, with a tag below it, inside a
 * provider that caps text scale. A remembered Animatable holds the wobble angle, a launched effect
 * drives it, and the canvas reads it on every frame.
 */

/**
 * Keeps the pixel density but caps the font scale for its content. For example, a system scale of
 * 2.0 becomes 1.3, while 1.1 passes through unchanged; dp sizes are not affected.
 */
@Composable
private fun CappedFont(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = density.density,
            // Font scale is capped at 1.3×.
            fontScale = min(density.fontScale, 1.30f),
        ),
        content = content,
    )
}

/**
 * The baby egg badge — wobbles every few seconds, except under reduced motion.
 */
@Composable
@Suppress("FunctionName")
fun BabyEggBadge(
    name: String,
    locked: Boolean,
    modifier: Modifier = Modifier,
) {
    val reduced = rememberAnimationsOff()
    val wobble = remember { Animatable(0f) }
    // The effect is keyed on the reduced-motion flag, so changing that setting cancels the running
    // loop and starts again.
    LaunchedEffect(reduced) {
        if (reduced) return@LaunchedEffect
        // Each cycle waits 3 s, then runs four 600 ms tweens in turn, about 5.4 s in all.
        // animateTo suspends until each tween finishes. The loop ends only when the effect is
        // cancelled.
        while (true) {
            delay(3000)
            listOf(-0.4f, 0.4f, -0.4f, 0f).forEach { angle ->
                wobble.animateTo(angle, tween(600, easing = FastOutSlowInEasing))
            }
        }
    }
    // A null result picks the plain description; otherwise the returned name is formatted into the
    // named string.
    val shownName = babyNameOrNull(name, locked)
    val desc =
        if (shownName == null) stringResource(R.string.baby_egg_plain)
        else stringResource(R.string.baby_egg_named, shownName)
    val tag = stringResource(R.string.baby_egg_state)
    CappedFont {
        Column(
            modifier =
                modifier
                    .testTag("homeBabyEgg")
                    .clearAndSetSemantics {
                        contentDescription = desc
                        stateDescription = tag
                    },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(modifier = Modifier.size(width = 56.dp, height = 60.dp)) {
                // Reading wobble.value inside the draw lambda makes each animation frame redraw
                // the canvas without recomposing it.
                drawEgg(Hue.PINK, EggWrap.RIBBON, wobble = wobble.value.toDouble())
            }
            BabyTag(stringResource(R.string.baby_egg_tag))
        }
    }
}


/*
 * Runs the baby hatching sequence as one coroutine script, then renders it through hatchContent. A
 * single effect owns the timeline. It steps the crack count, wobble and name flag, and launches
 * the egg, pop and lean animations, which run alongside the script's own delays. Each
 * recomposition turns the current animation values into transforms. On both paths onPopped is
 * called before onFinished.
 */

// The BabyHatch composable plays the hatching sequence of a baby and runs its animation effect.
// Members used here, declared elsewhere in this file:
//   @Composable fun babyDisplayName(name: String, locked: Boolean): String
//   fun babyHatchTransforms(still: Boolean, leaning: Float, eggGone: Float, popped: Float): BabyTransforms
//   private fun View.confirmHaptic(): Boolean
//   @Composable private fun CappedFont(content: @Composable () -> Unit)
//   @Composable fun hatchContent(modifier: Modifier, hatchedText: String, transforms: BabyTransforms, still: Boolean, baby: HatchedBaby, bobClock: State<Double>, wobble: Animatable<Float, AnimationVector1D>, cracks: Int, named: Boolean, displayName: String)
@Composable
fun BabyHatch(
    baby: HatchedBaby,
    lean: Animatable<Float, AnimationVector1D>,
    onPopped: () -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val bobClock = rememberBobClock(off)
    val eggGone = remember { Animatable(0f) }
    val popped = remember { Animatable(0f) }
    val wobble = remember { Animatable(0f) }
    var cracks by remember { mutableIntStateOf(0) }
    var named by remember { mutableStateOf(false) }
    // The latest callbacks are read when the one-shot effect reaches them.
    val onPoppedNow by rememberUpdatedState(onPopped)
    val onFinishedNow by rememberUpdatedState(onFinished)
    // Keyed on Unit, so the script runs once while this composable stays in composition; leaving
    // composition cancels it along with the animations it launched.
    LaunchedEffect(Unit) {
        // With animations off, the name shows at once and onFinished follows onPopped after 400
        // ms.
        if (off) {
            named = true
            launch { animateEggGone(eggGone) }
            launch { babyHatchPoppedTween(popped) }
            onPoppedNow()
            delay(400)
            onFinishedNow()
        } else {
            launch { babyHatchLeanSpring(lean) }
            delay(500)
            (1..3).forEach { i ->
                cracks = i
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                wobble.animateTo(0.5f, tween(150, easing = FastOutSlowInEasing))
                wobble.animateTo(0f, tween(150, easing = FastOutSlowInEasing))
                delay(50)
            }
            // Popping starts 100 ms after the egg begins to vanish; the name, confirm haptic and
            // onPopped follow at once.
            launch { babyHatchEggGoneTween(eggGone) }
            delay(100)
            launch { babyHatchPoppedSpring(popped) }
            named = true
            view.confirmHaptic()
            onPoppedNow()
            delay(300)
            // A second lean runs on the caller's animatable. onFinished comes 900 ms later, about
            // 2850 ms from the start, without waiting for the launched animations to end.
            launch { babyHatchLeanReset(lean) }
            delay(900)
            onFinishedNow()
        }
    }
    // Reading the animatables' values here makes this composable recompose as they change, so the
    // transforms track the running animations.
    val t = babyHatchTransforms(off, lean.value, eggGone.value, popped.value)
        val displayName = babyDisplayName(baby.name, baby.nameLocked)
        val hatchedText = stringResource(R.string.baby_hatched_plain)
        CappedFont {
            hatchContent(
                modifier = modifier,
                hatchedText = hatchedText,
                transforms = t,
                still = off,
                baby = baby,
                bobClock = bobClock,
                wobble = wobble,
                cracks = cracks,
                named = named,
                displayName = displayName,
            )
        }
    }


/*
 * Shows a hatched baby as a tappable card whose pet drawing rocks when idle and hops and sways
 * when tapped. Three Animatables drive a graphics layer that moves only the drawing. An idle loop
 * drives the rock, and each tap starts the hop and sway. When animations are off, the idle loop
 * never runs and taps still count and give haptic feedback, but nothing moves.
 */

@Composable
fun BabyBuddy(baby: HatchedBaby, modifier: Modifier = Modifier) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val bobClock = rememberBobClock(off)
    // Rock is a rotation in degrees, while sway and hop are x and y offsets. All three start at 0
    // and every sequence ends back at 0.
    val rock = remember { Animatable(0f) }
    val sway = remember { Animatable(0f) }
    val hop = remember { Animatable(0f) }
    var wiggles by remember { mutableIntStateOf(0) }

    // idle rock every 3 seconds, unless animations are off
    LaunchedEffect(off) {
        // The effect is keyed on off, so turning animations back on restarts this loop.
        if (off) return@LaunchedEffect
        while (true) {
            delay(3000)
            // Each cycle waits 3000 ms and then runs four 500 ms steps, so the rock repeats about
            // every 5 seconds.
            for (t in listOf(-4f, 4f, -4f, 0f)) rock.animateTo(t, tween(500, easing = FastOutSlowInEasing))
        }
    }

    val named = babyDisplayName(baby.name, baby.nameLocked)
    // Day 0 gets its own just-hatched text. Other ages use a plural chosen by days, so 1 and 3 can
    // read differently.
    val age = if (baby.days == 0) stringResource(R.string.baby_buddy_just_hatched, named, baby.stage.title)
              else pluralStringResource(R.plurals.baby_buddy_days, baby.days, named, baby.stage.title, baby.days)
    val wiggleLabel = stringResource(R.string.baby_wiggles)

    fun wiggle() {
        wiggles++
        @Suppress("DEPRECATION")
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // The counter and haptic run even with animations off; only the motion is skipped.
        if (off) return
        // This snapshot lets the coroutine check later whether a newer tap has come in.
        val count = wiggles
        scope.launch {
            // The hop runs in a child coroutine at the same time as the sway. It takes 340 ms
            // against the sway's 1600 ms, so the sway sets when the reset check runs.
            launch {
                hop.animateTo(-30f, tween(170, easing = FastOutSlowInEasing))
                hop.animateTo(0f, tween(170, easing = FastOutSlowInEasing))
            }
            // A newer tap's animateTo on the same Animatable cancels this one, so a burst of taps
            // restarts the sway instead of queueing it.
            for (t in listOf(-10f, 10f, -10f, 0f))
                sway.animateTo(t, tween(400, easing = FastOutSlowInEasing))
            // only the latest tap clears the counter
            if (wiggles == count) wiggles = 0
        }
    }

    CappedFont {
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                Modifier.clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.tertiaryContainer)
                    .clickable { wiggle() }.padding(horizontal = 24.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier
                    .graphicsLayer {
                        // These values are read inside the layer block, so animation frames redraw
                        // the layer without recomposing the card.
                        rotationZ = rock.value
                        translationX = sway.value
                        translationY = hop.value
                    }
                    .clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.surface)
                    .padding(18.dp)) {
                    val mood = if (baby.look.mood == Mood.SLEEPY) PetMood.Sleeping else PetMood.Happy
                    PetCanvas(baby.look, Modifier.size(110.dp), animated = !off, mood = mood,
                        animValue = bobClock, pointsLabel = null)
                }
                Spacer(Modifier.height(6.dp))
                Text(age, style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onTertiaryContainer)
                Text(wiggleLabel, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.7f))
            }
        }
    }
}

/**
 * The baby card's heading: a shouted [title] and, when given, a [subtitle] in hand lettering.
 * Screen readers hear [a11y] once, as a heading, instead of the two visible lines.
 */
@Composable
private fun BabyHeader(title: String, subtitle: String?, a11y: String) {
    Column(
        Modifier.fillMaxWidth().clearAndSetSemantics {
            contentDescription = a11y
            heading()
        },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        InkText(title, SelmelioType.shout(20f))
        if (subtitle != null) InkText(subtitle, SelmelioType.hand(18f))
    }
}

/** The small caption under the baby egg; the caller's semantics already speak it. */
@Composable
private fun BabyTag(text: String) {
    InkText(
        text,
        SelmelioType.body(12f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        Modifier.clearAndSetSemantics {},
    )
}

/**
 * The hatch scene, 72dp tall: the other pet at the bottom left, the egg and the hatched baby
 * stacked at the bottom centre, and a tag below that switches from [hatchedText] to
 * [displayName] once [named]. Every moving value comes from [transforms] and is applied in
 * graphics layers, so motion never changes measured sizes; the transforms are also set on the
 * semantics under [BabyTransformKey], where a test can read them.
 */
@Composable
fun hatchContent(
    modifier: Modifier,
    hatchedText: String,
    transforms: BabyTransforms,
    still: Boolean,
    baby: HatchedBaby,
    bobClock: State<Double>,
    wobble: Animatable<Float, AnimationVector1D>,
    cracks: Int,
    named: Boolean,
    displayName: String,
) {
    Column(
        modifier
            .testTag(HOME_BABY_HATCH_TAG)
            .semantics { set(BabyTransformKey, transforms) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().height(72.dp)) {
            // The other pet crosses in from the left, spinning and fading as the transforms say.
            Canvas(
                Modifier
                    .testTag(HOME_BABY_OTHER_TAG)
                    .align(Alignment.BottomStart)
                    .size(56.dp)
                    .graphicsLayer {
                        translationX = transforms.otherDx.dp.toPx()
                        rotationZ = transforms.otherRotation
                        alpha = transforms.otherAlpha
                    },
            ) { drawPet(baby.otherPet, 0.0, calm = still) }
            Box(Modifier.align(Alignment.BottomCenter).size(64.dp).babyLean(still, 0f, transforms)) {
                // The egg is read-only here: its wobble and cracks come from the caller's script.
                Canvas(
                    Modifier
                        .testTag(HOME_BABY_HATCH_EGG_TAG)
                        .matchParentSize()
                        .graphicsLayer {
                            scaleX = transforms.eggScale
                            scaleY = transforms.eggScale
                            alpha = transforms.eggAlpha
                        },
                ) { drawEgg(Hue.PINK, EggWrap.RIBBON, cracks = cracks, wobble = wobble.value.toDouble()) }
                Canvas(
                    Modifier
                        .testTag(HOME_BABY_HATCH_PET_TAG)
                        .matchParentSize()
                        .graphicsLayer {
                            scaleX = transforms.babyScale
                            scaleY = transforms.babyScale
                            alpha = transforms.babyAlpha
                        },
                ) { drawPet(baby.look, bobClock.value, calm = still) }
            }
        }
        Crossfade(named, animationSpec = tween(if (still) 0 else 200), label = "babyName") { shown ->
            InkText(
                if (shown) displayName else hatchedText,
                SelmelioType.body(13f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                Modifier.testTag(HOME_BABY_NAME_TAG),
            )
        }
    }
}
