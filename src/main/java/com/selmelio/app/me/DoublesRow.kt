/*
 * Maps double notices to string resources for showing and announcing, and feeds a controller's
 * state into the doubles row. DoublesSlot collects the controller's opened and notice flows, keeps
 * one action adapter per controller, and passes today's visit for the couple to DoublesRow.
 * showsDoubles decides whether the row appears at all, and cardTilt picks each card's slant.
 */
package com.selmelio.app.me

import android.content.Context
import android.icu.text.ListFormatter
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selmelio.app.R
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.moodBackdrop
import com.selmelio.app.home.moodLabel
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.DoubleNotice
import com.selmelio.app.pair.OpenedDouble
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.rules.DoubleVisit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tilts for the card positions; position i gets Tilts[i % Tilts.size].
private val Tilts = listOf(-2.0f, 2.0f, -1.5f, 1.5f)

/** The string shown for a notice, or null when nothing is shown. */
fun DoubleNotice.text(): Int? = when (this) {
    DoubleNotice.OwnInvite -> R.string.double_notice_own
    DoubleNotice.TooMany -> R.string.double_notice_toomany
    DoubleNotice.AlreadyLinked -> R.string.double_notice_already
    // Both notices share one message.
    DoubleNotice.NotForBesties, DoubleNotice.PracticeOnly -> R.string.double_notice_pair
    DoubleNotice.NoSecret -> R.string.double_notice_nosecret
    DoubleNotice.NotFound -> R.string.double_notice_expired
    // Failed reuses a string from the bond notices.
    DoubleNotice.Failed -> R.string.bond_notice_failed
    // Since spoken() falls back to text(), NotHere is also never announced.
    DoubleNotice.NotHere -> null
}

/** The string announced for a notice; only AlreadyLinked differs from the shown text. */
fun DoubleNotice.spoken(): Int? =
    if (this == DoubleNotice.AlreadyLinked) R.string.double_notice_already_spoken else text()

/** Wires the controller's open doubles and notice into the composition so the row redraws when they change. */
@Composable
fun DoublesSlot(controller: DoubleController, couple: CoupleState) {
    val opened by controller.opened.collectAsState()
    val notice by controller.notice.collectAsState()
    // Keyed on the controller, so a new adapter is built only when the controller instance
    // changes.
    val actions = remember(controller) { ControllerDoubleActions(controller) }

    // Keyed on the couple so the row is rebuilt when the couple changes.
    key(couple.id) {
        // DoubleVisit.today is computed again on every recomposition of this block.
        DoublesRow(opened, notice, DoubleVisit.today(couple), actions)
    }
}

/**
 * The callback runs last, so it is called only for a non-practice couple when partnerOnly holds.
 */
fun showsDoubles(
    couple: CoupleState?,
    partnerOnly: Boolean,
    isPartnerCouple: (String) -> Boolean,
): Boolean = couple != null && partnerOnly && !couple.practice && isPartnerCouple(couple.id)

/** The tilt for a slot -- flat for a big card or an off slot, per position otherwise. */
fun cardTilt(index: Int, big: Boolean, off: Boolean): Float =
    if (big || off) 0f else Tilts[index % Tilts.size]

/*
 * Builds the buttons for confirming or cancelling leaving an opened double, plus the text used
 * when sharing one. LeaveConfirmButton runs the leave action in the caller's coroutine scope and
 * uses the shared busy state to disable both buttons while the action is in flight. DoubleButton
 * draws every button and shares one interaction source between the press effect and the click
 * handler.
 */

/** Confirm button that leaves [od]; disabled while [busy] is set. */
@Composable
private fun LeaveConfirmButton(
    off: Boolean,
    scope: CoroutineScope,
    actions: DoubleActions,
    od: OpenedDouble,
    note: Note,
    busy: MutableState<Boolean>,
    noteState: MutableState<Note?>,
    leaveIdState: MutableState<String?>,
    modifier: Modifier,
) {
    // The test tag is added to the caller's modifier, so the tests can find this button whatever
    // modifier the row passes in.
    val tagged = modifier.testTag("double_leave_confirm")
    DoubleButton(
        stringResource(R.string.double_leave),
        Color(0xFFFF4D3D),
        tagged,
        !busy.value,
        off,
        remember(scope, actions, od, note) {
            {
                // The click handler is remembered with scope, actions, od and note as keys, so it
                // is rebuilt when any of them changes; the state holders are read only when the
                // coroutine runs.
                scope.launch { leaveDouble(actions, od, note, busy, leaveIdState, noteState) }
            }
        },
    )
}

/** Stay button: dismisses the leave confirm; disabled while [busy] is set. */
@Composable
private fun StayButton(
    off: Boolean,
    busy: MutableState<Boolean>,
    onStay: () -> Unit,
    modifier: Modifier,
) {
    val tagged = modifier.testTag("double_leave_stay")
    DoubleButton(stringResource(R.string.double_stay), Color.White, tagged, !busy.value, off, remember { { onStay() } })
}

/** Scales the element while pressed; when [off], a press also dims it. */
@Composable
private fun Modifier.pressable(off: Boolean, source: MutableInteractionSource): Modifier = run { val pressed by source.collectIsPressedAsState(); graphicsLayer { scaleX = pressScale(off, pressed); scaleY = pressScale(off, pressed); if (off && pressed) alpha = 0.75f } }

/** The caller's [modifier] comes first, before the press effect, sticker and click handling. */
@Composable
private fun DoubleButton(text: String, fill: Color, modifier: Modifier = Modifier, enabled: Boolean = true, off: Boolean, onClick: () -> Unit) = run {
    // One source feeds both pressable and clickable, so the scale follows the real press state;
    // with indication set to null, the scale is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    // heightIn comes before padding, so the 48dp minimum covers the whole sticker, and the padded
    // area stays inside the clickable region.
    Box(modifier.heightIn(min = 48.dp).pressable(off, interaction).sticker(fill, 16.dp, 2.dp).clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp), contentAlignment = Alignment.Center) {
        // The text fills the width so that TextAlign.Center centres wrapped lines across the
        // button.
        InkText(text, SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
    }
}

/** Share text: the link, a newline, then the copy. */
fun doubleShareText(url: String, copy: String): String = "$url\n$copy"

/*
 * Renders a full-width tappable share row with a title and subtitle and a trailing indicator: a
 * spinner while `making` is true, otherwise a drawn tray-and-arrow icon unless `big` is set. One
 * interaction source is handed to both `pressable` and `clickable`, so they see the same press
 * events. Clicks are disabled while making, and screen readers get a single label on the row.
 */

/**
 * `making` drives the click state, the spinner and the state description, while `big` only decides
 * whether the idle icon is drawn.
 */
@Composable
private fun ShareSticker(making: Boolean, big: Boolean, off: Boolean, onClick: () -> Unit) {
  // `remember` keeps one source across recompositions, so a press in progress is not lost when the
  // row recomposes.
  val src = remember { MutableInteractionSource() }
  val shareLabel = stringResource(R.string.double_share_label)
  val shareHint = stringResource(R.string.double_share_hint)
  val makingDesc = stringResource(R.string.double_making)
  // One colour is shared by the spinner and every stroke of the icon.
  val ink = Color(0xFF2B1236)
  // `clickable` comes before `padding`, so the padded area is part of the touch target too.
  Row(
    modifier = Modifier
      .testTag("double_share")
      .fillMaxWidth()
      .heightIn(min = 58.dp)
      .pressable(off, src)
      .sticker(Color(0xFFFF5FA2), 22.dp, 4.dp)
      .clickable(
        interactionSource = src,
        indication = null,
        enabled = !making,
        onClickLabel = shareHint,
        role = Role.Button,
        onClick = onClick,
      )
      .padding(horizontal = 14.dp, vertical = 12.dp)
      .semantics {
        contentDescription = shareLabel
        // This is only set while making, so the extra state disappears once making turns false.
        if (making) stateDescription = makingDesc
      },
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1 takes the leftover width, which keeps the 18dp indicator at the right edge.
    Column(Modifier.weight(1f)) {
      InkText(stringResource(R.string.double_share_title), SelmelioType.shout(22f))
      InkText(stringResource(R.string.double_share_sub), SelmelioType.hand(19f))
    }
    // The spinner wins over `big`, so the icon shows only when neither flag is set.
    if (making) {
      InkSpinner(
        size = 18.dp,
        color = ink,
        modifier = Modifier
          .testTag("double_share_spinner")
          .clearAndSetSemantics { }, // parent row carries the state description
      )
    } else if (!big) {
      Canvas(Modifier.size(18.dp).clearAndSetSemantics {}) {
        val sw = 2.5.dp.toPx()
        // All coordinates are fractions of `m`; for example, if m were 100px the tray would start
        // at (20, 45).
        val m = size.minDimension
        // tray
        val tray = Path().apply {
          // The tray is an open U: it starts at x .2, runs out to .1, down to .95, across, up, and
          // stops at .8, leaving the top open for the arrow.
          moveTo(m * .2f, m * .45f); lineTo(m * .1f, m * .45f)
          lineTo(m * .1f, m * .95f); lineTo(m * .9f, m * .95f)
          lineTo(m * .9f, m * .45f); lineTo(m * .8f, m * .45f)
        }
        drawPath(tray, ink, style = Stroke(sw, cap = StrokeCap.Round))
        // The shaft runs from inside the tray (y .65) up to the tip at y .05.
        drawLine(ink, Offset(m / 2, m * .65f),
          Offset(m / 2, m * .05f), sw, StrokeCap.Round)
        // Each arm goes from the tip down to y .25, at x .3 here and x .7 below, forming the
        // arrowhead.
        drawLine(ink, Offset(m / 2, m * .05f),
          Offset(m * .3f, m * .25f), sw, StrokeCap.Round)
        drawLine(ink, Offset(m / 2, m * .05f),
          Offset(m * .7f, m * .25f), sw, StrokeCap.Round)
      }
    }
  }
}

/*
 * Draws a pill-shaped label: a rounded box filled with the caller's colour and a fixed dark
 * outline, with extra-bold text inside.
 */

/**
 * The caller's modifier comes first, so its size or offset applies outside the pill.
 * RoundedCornerShape(50) is 50 percent of the smaller side, which gives fully round ends. The
 * padding comes after the background and border, so it spaces the text inside the outline.
 */
@Composable
private fun Band(text: String, fill: Color, size: Float, modifier: Modifier = Modifier) = Box(
    modifier
        .background(fill, RoundedCornerShape(50))
        .border(2.5.dp, Color(0xFF2B1236), RoundedCornerShape(50))
        .padding(horizontal = 8.dp, vertical = 3.dp),
    contentAlignment = Alignment.TopStart,
) { 
    // The size and ExtraBold weight go to SelmelioType.body, and the returned style is copied so
    // that only its alignment changes.
    InkText(
        text,
        style = SelmelioType.body(size, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center),
    )
}

/*
 * Draws one card for an OpenedDouble: when its card data is present, the pets with their moods
 * plus streak and level badges; when it is null, a hatching egg with a wrapped label. A visit
 * button and a leave button sit below either version and hand their taps to the onVisit and
 * onLeave callbacks. The caller's flags drive the rest: big picks a full-width stacked layout over
 * a narrow side-by-side one, done and busy change the visit button's colour, label and enabled
 * state, and off shortens the colour animation. Screen readers get the info block as one merged
 * sentence, with leave also offered as a custom action.
 */

/**
 * Keeps no state of its own beyond the remembered values below, so every change in done, busy or
 * card data comes from the caller recomposing with new arguments.
 */
@Composable
private fun DoubleCard(
  od: OpenedDouble,
  big: Boolean,
  off: Boolean,
  tilt: Float,
  done: Boolean,
  busy: Boolean,
  onVisit: () -> Unit,
  onLeave: () -> Unit,
) {
  val id = od.double.id
  val card = od.card
  val view = LocalView.current
  val leaveLabel = stringResource(R.string.double_leave)
  val streak = od.double.couple.streakDays
  val level = od.double.couple.level
  // Builds a locale-aware list of the card's pet names, each joined with its mood label when a
  // couple pet with the same id has one. For example, two pets where only the first has a mood
  // read as its mood-qualified name and the second's bare name. A null card gives an empty list.
  val names =
    ListFormatter.getInstance().format(
      od.card?.pets?.map {
        // Moods come from the couple's pets, not from the card, matched by id; a card pet with no
        // match falls back to its bare name.
        val mood = od.double.couple.pets.firstOrNull { p -> p.id == it.id }?.mood
        mood?.let { m -> stringResource(R.string.double_pet_mood, it.name, stringResource(moodLabel(m))) }
          ?: it.name
      } ?: emptyList<String>(),
    )
  // One sentence describing the whole card for screen readers.
  val cardLabel =
    if (card == null) {
      stringResource(R.string.double_wrapped)
    } else {
      // Streak is both the plural quantity and a format argument, so the resource's singular or
      // plural form follows the streak day count.
      pluralStringResource(R.plurals.double_card_label, streak, names, streak, level)
    }
  val visitFill = Color(if (done) 0xFFFFF4C8 else 0xFF3DDC97)
  // Animates between the done and not-done fills; off halves the duration from 300ms to 150ms.
  val visitColor = animateColorAsState(visitFill, tween(if (off) 150 else 300), label = "visit")
  // Holds the previous done value so the effect below can tell a real change from the first
  // composition.
  val wasDone = remember { mutableStateOf(done) }
  LaunchedEffect(done) {
    // Ticks only on a false-to-true change. A card first composed with done already true starts
    // with wasDone true and stays silent.
    if (done && !wasDone.value) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    wasDone.value = done
  }
  val visitLabel =
    stringResource(if (done) R.string.double_visit_done else R.string.double_visit)
      // The label ends in the basket emoji; keep it on one line with the word before it.
      .replace(" \uD83E\uDDFA", "\u00A0\uD83E\uDDFA")
  // Screen readers use a separate resource when not done, not the emoji-adjusted visible label.
  val visitA11y = stringResource(if (done) R.string.double_visit_done else R.string.double_visit_label)
  val visitHint = stringResource(R.string.double_visit_hint)
  val sendingText = stringResource(R.string.double_sending)
  val visitSrc = remember { MutableInteractionSource() }

  // The whole card rotates by tilt at draw time, so layout and touch bounds still come from the
  // unrotated size.
  Column(
    Modifier
      .testTag("double_card_$id")
      .graphicsLayer { rotationZ = tilt }
      // Big cards fill the width; others size to their widest child.
      .then(if (big) Modifier.fillMaxWidth() else Modifier.width(IntrinsicSize.Max))
      .sticker(Color(if (card == null) 0xFFDFF0FF else 0xFFFFFBEA), radius = 20.dp, line = 3.dp)
      .padding(12.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Pets, streak and level read as one merged block.
    Column(
      Modifier
        .testTag("double_info_$id")
        .widthIn(min = if (card == null) 108.dp else 152.dp)
        .semantics(mergeDescendants = true) {
          contentDescription = cardLabel
          // Leave is exposed as an action on the merged block; the lambda returns true to report
          // that the action was handled.
          customActions = listOf(CustomAccessibilityAction(leaveLabel) { onLeave(); true })
        },
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      if (card != null) {
        // Pets, streak and level are kept as composable lambdas so the big and narrow branches can
        // place the same content in different containers.
        val petsBlock: @Composable () -> Unit = {
          card.pets.forEachIndexed { petIndex, pet ->
            val mood = od.double.couple.pets.firstOrNull { it.id == pet.id }?.mood
            Column(
              Modifier.testTag("double_pet_${pet.id}"),
              horizontalAlignment = Alignment.CenterHorizontally,
              verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              // The second pet (index 1) is drawn flipped. A missing mood draws as HAPPY,
              // while the mood band is shown only when a mood exists.
              val look =
                PetLook(
                  hue = pet.hue,
                  ears = pet.ears,
                  mood = mood ?: Mood.HAPPY,
                  gear = pet.gear,
                  flipped = petIndex == 1,
                )
              // The drawing is cleared from semantics because the merged card label already names
              // each pet.
              Canvas(Modifier.size(64.dp).clearAndSetSemantics {}) {
                drawPet(look, 0.0)
              }
              InkText(
                pet.name,
                SelmelioType.body(15f, FontWeight.Black)
                  .copy(textAlign = TextAlign.Center),
                if (big) Modifier.fillMaxWidth() else Modifier.widthIn(max = 88.dp),
              )
              if (mood != null) {
                Band(
                  stringResource(moodLabel(mood)),
                  moodBackdrop(mood),
                  12f,
                  Modifier.testTag("double_mood_${pet.id}"),
                )
              }
            }
          }
        }
        val streakBand: @Composable () -> Unit = {
          Band("\uD83D\uDD25 $streak", Color(0xFFFF4D3D), 13f, Modifier.testTag("double_streak_$id"))
        }
        val levelBand: @Composable () -> Unit = {
          Band(
            stringResource(R.string.double_level, level),
            Color(0xFFFFD23F),
            13f,
            Modifier.testTag("double_level_$id"),
          )
        }
        // The same pets block is emitted in a Column or a Row, so it lays out stacked or side by
        // side depending on its parent.
        if (big) {
          // Big: pets stacked in a column, then the badges stacked below them.
          Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) { petsBlock() }
          Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            streakBand()
            levelBand()
          }
        } else {
          // Narrow: pets side by side, then the badges in one row.
          Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
          ) { petsBlock() }
          Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            streakBand()
            levelBand()
          }
        }
      } else {
        Column(
          Modifier.testTag("double_waiting_$id"),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // The egg is decorative and cleared from semantics; the wrapped text below it carries
          // the meaning.
          Canvas(Modifier.size(52.dp, 56.dp).clearAndSetSemantics {}) {
            drawEgg(Hue.BUTTER, EggWrap.GINGHAM)
          }
          InkText(
            stringResource(R.string.double_wrapped),
            SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
          )
        }
      }
    }
    // pressable and clickable share visitSrc, so the press feedback from pressable reacts to the
    // same touches the click handles. The default indication is turned off.
    Row(
      Modifier
        .testTag("double_visit_$id")
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .pressable(off, visitSrc)
        .alpha(if (busy) 0.6f else 1f)
        .sticker(visitColor.value, radius = 16.dp, line = 2.dp)
        .clickable(
          interactionSource = visitSrc,
          indication = null,
          enabled = !busy,
          onClickLabel = visitHint,
          role = Role.Button,
          onClick = onVisit,
        )
        .padding(horizontal = 12.dp, vertical = 7.dp)
        .semantics {
          contentDescription = visitA11y
          // The sending state is announced only while busy; otherwise no state description is set.
          if (busy) stateDescription = sendingText
        },
      horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      InkText(
        visitLabel,
        SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        Modifier,
      )
      // Spinner while the visit is being sent.
      if (busy) {
        // The spinner is hidden from semantics; the busy state description above speaks for it.
        InkSpinner(14.dp, Color(0xFF2B1236), Modifier.clearAndSetSemantics {})
      }
    }
    val leaveSrc = remember { MutableInteractionSource() }
    // Leave button with a 48dp minimum touch target.
    Box(
      Modifier
        .testTag("double_leave_$id")
        .heightIn(min = 48.dp)
        .clickable(
          interactionSource = leaveSrc,
          indication = null,
          role = Role.Button,
          onClick = onLeave,
        )
        .semantics { contentDescription = leaveLabel },
      contentAlignment = Alignment.Center,
    ) {
      Box(
        Modifier
          .sticker(Color.White, radius = 14.dp, line = 2.dp)
          .padding(horizontal = 10.dp, vertical = 4.dp),
      ) {
        InkText(
          leaveLabel,
          SelmelioType.body(13f, FontWeight.Black),
        )
      }
    }
  }
}

/*
 * Holds one pure helper that maps press state to a scale.
 */

// Scale for a pressed control: shrinks it slightly while pressed, unless the effect is off.
fun pressScale(off: Boolean, pressed: Boolean): Float {
    // Off overrides pressed.
    if (!off && pressed) {
        return 0.96f
    }
    return 1.0f
}

/*
 * Shows the user's opened doubles as cards, together with an error banner, a share sticker and a
 * leave-confirmation dialog. A notice raised here overrides the controller's notice, and each new
 * message is announced for accessibility. A tap on a card's visit button runs visitDouble in a
 * coroutine, and the card shows as done once that visit goes through. Setting leaveId opens a
 * dialog for the matching double, and the leaving flag blocks dismissal while a request runs. At a
 * font scale of 1.5 or more the cards stack vertically; otherwise they sit in a horizontally
 * scrolling row.
 */

@Composable
fun DoublesRow(
    opened: List<OpenedDouble>,
    controllerNotice: DoubleNotice?,
    today: String,
    actions: DoubleActions,
    modifier: Modifier = Modifier,
    share: ((String) -> Unit)? = null,
    initialNotice: DoubleNotice? = null,
    initialLeaveId: String? = null,
) {
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val context = LocalContext.current
    val reduceMotion = rememberAnimationsOff()
    // Stack the cards in a column once the font scale is large.
    val stacked = LocalDensity.current.fontScale >= 1.5f
    // Notice raised by this composable itself; it takes precedence over the controller's notice.
    val noteState = remember {
        // The initial notice becomes a Note only when text() is non-null, so a notice without text
        // starts with no local notice.
        mutableStateOf(initialNotice?.let { notice -> notice.text()?.let { Note(it, notice.spoken()) } })
    }
    var localNotice by noteState
    // True while a share link is being made.
    val making = remember { mutableStateOf(false) }
    // Ids whose visit request is still in flight.
    val visiting = remember { mutableStateOf(emptySet<String>()) }
    // Visits start over whenever the day changes.
    val visited = remember(today) { mutableStateOf(emptySet<String>()) }
    // Id of the double whose leave dialog is shown; null means no dialog.
    val leaveIdState = remember { mutableStateOf(initialLeaveId) }
    var leaveId by leaveIdState
    // True while a leave request is in flight.
    val leavingState = remember { mutableStateOf(false) }
    val leaving by leavingState
    val bondFailedNote: Note = Note(R.string.bond_notice_failed)
    val shareText = stringResource(R.string.double_share_text)
    val label = stringResource(R.string.double_share_label)
    // Keyed on Unit, so the refresh runs once on first composition and not on recomposition.
    LaunchedEffect(Unit) { actions.refresh() }
    // The controller's notice applies only when localNotice is null, and only if its text() is
    // non-null.
    val noticeRes = localNotice ?: controllerNotice?.let { notice -> notice.text()?.let { Note(it, notice.spoken()) } }
    val transientMessage = noticeRes?.let { stringResource(it.text) }
    val transientSpoken = noticeRes?.spoken?.let { stringResource(it) }
    // Keyed on the message text, so recomposing with the same message does not announce it again.
    LaunchedEffect(transientMessage) {
        transientMessage?.let { view.announceForAccessibility(transientSpoken ?: it) }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Dismissing clears both sources, because clearing only localNotice would let the
        // controller's notice show again.
        ErrorBanner(
            message = transientMessage,
            onDismiss = {
                localNotice = null
                actions.dismissNotice()
            },
            modifier = Modifier.testTag("double_banner"),
            spoken = transientSpoken,
        )
        ShareSticker(making.value, stacked, reduceMotion) {
            // A failure note goes into localNotice through noteState.
            scope.launch { shareDoubleLink(actions, bondFailedNote, view, share, shareText, making, noteState, context, label) }
        }
        // Nothing opened yet → render nothing.
        if (opened.isNotEmpty()) {
            // A single lambda serves both layouts, so the cards get the same callbacks.
            val card: @Composable (Int, OpenedDouble) -> Unit = { index, od ->
                DoubleCard(
                    od = od, big = stacked, off = reduceMotion, tilt = cardTilt(index, stacked, reduceMotion),
                    // A card counts as done if this session visited it or its myVisitDay is today.
                    done = od.double.id in visited.value || DoubleVisit.sentToday(od.double.myVisitDay, today),
                    busy = od.double.id in visiting.value,
                    onVisit = {
                        scope.launch { visitDouble(od.double.id, actions, bondFailedNote, visiting, visited, noteState) }
                    },
                    onLeave = { localNotice = null; leaveId = od.double.id },
                )
            }
            if (stacked) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    opened.forEachIndexed { index, od -> card(index, od) }
                }
            } else {
                // The row is measured wider than its slot by the horizontal padding on both sides,
                // so the cards can scroll into the insets instead of being clipped at them.
                val padding = 22.dp
                Row(modifier = Modifier.layout { measurable, constraints ->
                        val extra = padding.roundToPx() shl 1
                        // An unbounded max width is passed through unchanged.
                        val widthExtra: Int = if (constraints.hasBoundedWidth) constraints.maxWidth + extra else constraints.maxWidth
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, maxWidth = widthExtra))

                        // Reports the slot's own width but places the row 44px to the left. A
                        // 360px slot gets a 448px row spanning -44 to 404, so the overflow falls
                        // into both insets.
                        layout(constraints.maxWidth, placeable.height) { placeable.place(-padding.roundToPx(), 0) }
                    }
                    .horizontalScroll(rememberScrollState()).padding(horizontal = padding, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    opened.forEachIndexed { index, od -> card(index, od) }
                }
            }
        }
    }
    val target = leaveId
    // The dialog shows only while leaveId matches an opened double. If that double leaves the
    // list, leaveId stays set but nothing is shown.
    opened.firstOrNull { it.double.id == target }?.let { od ->
        if (target != null) {
            // Back and outside taps close the dialog unless a leave is in flight.
            val dismiss = { if (!leaving) leaveId = null }
            Dialog(onDismissRequest = dismiss) {
                // The leave clears leaveId without checking leaving, whereas stay goes through the
                // guarded dismiss.
                LeaveDoubleCard(stackButtons = stacked, off = reduceMotion, scope = scope, actions = actions, od = od,
                    note = bondFailedNote, busy = leavingState, noteState = noteState, leaveIdState = leaveIdState, onDismiss = dismiss)
            }
        }
    }
}

/*
 * Builds the confirmation card for leaving an opened double. The card shows a centred title and
 * body, then a leave button and a stay button. Both buttons receive the same off flag and the
 * same first MutableState, so they read shared values. Only the leave button also gets the scope,
 * actions, double, note and the other two states. Stay gets onDismiss.
 */

/**
 * Leave-double card: a centred heading and body, then the leave and stay buttons,
 * stacked in a column when [stackButtons] is set and side by side otherwise.
 */
@Composable
private fun LeaveDoubleCard(
    stackButtons: Boolean,
    off: Boolean,
    scope: CoroutineScope,
    actions: DoubleActions,
    od: OpenedDouble,
    note: Note,
    busy: MutableState<Boolean>,
    noteState: MutableState<Note?>,
    leaveIdState: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    // Padding comes after sticker in the modifier chain, so the 18 dp inset sits inside the
    // sticker's drawn area. The 10 dp spacing applies between the title, the body and the button
    // group.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .sticker(Color(0xFFFFFBEA), 24.dp, 6.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading() semantics lets accessibility services announce the title as a heading.
        InkText(
            stringResource(R.string.double_leave_title),
            SelmelioType.shout(22f).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth().semantics { heading() },
        )
        // Alpha 0.8 dims the body so it reads as secondary to the title.
        InkText(
            stringResource(R.string.double_leave_body),
            SelmelioType.body(16f, FontWeight.Bold).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth().alpha(0.8f),
        )
        // Each button is wrapped in a lambda that takes a Modifier. This lets the same call be
        // placed in either layout below with a different size modifier.
        val leaveButton: @Composable (Modifier) -> Unit = { modifier ->
            LeaveConfirmButton(off, scope, actions, od, note, busy, noteState, leaveIdState, modifier)
        }
        val stayButton: @Composable (Modifier) -> Unit = { modifier ->
            StayButton(off, busy, onDismiss, modifier)
        }
        // When the buttons are stacked, each fills the full width.
        if (stackButtons) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                leaveButton(Modifier.fillMaxWidth())
                stayButton(Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // weight(1f) on both buttons splits the row width equally between them.
                // Modifier.weight only resolves inside this Row's scope.
                leaveButton(Modifier.weight(1f))
                stayButton(Modifier.weight(1f))
            }
        }
    }
}
