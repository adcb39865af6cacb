/*
 * Draws one card for an OpenedDouble: when its card data is present, the pets with their moods
 * plus streak and level badges; when it is null, a hatching egg with a wrapped label. A visit
 * button and a leave button sit below either version and hand their taps to the onVisit and
 * onLeave callbacks. The caller's flags drive the rest: big picks a full-width stacked layout over
 * a narrow side-by-side one, done and busy change the visit button's colour, label and enabled
 * state, and off shortens the colour animation. Screen readers get the info block as one merged
 * sentence, with leave also offered as a custom action.
 */
package com.selmelio.app.me

import android.icu.text.ListFormatter
import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.home.moodBackdrop
import com.selmelio.app.home.moodLabel
import com.selmelio.app.pair.OpenedDouble
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood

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
      } ?: emptyList(),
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
      .sticker(Color(if (card == null) 0xFFDFF0FF else 0xFFFFFBEA), radius = 20.dp, border = 3.dp)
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
          card.pets.forEachIndexed { pi, fox ->
            val mood = od.double.couple.pets.firstOrNull { it.id == fox.id }?.mood
            Column(
              Modifier.testTag("double_pet_${fox.id}"),
              horizontalAlignment = Alignment.CenterHorizontally,
              verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              // The second pet (index 1) is drawn with asWolf set. A missing mood draws as HAPPY,
              // while the mood band is shown only when a mood exists.
              val look =
                PetLook(
                  hue = fox.hue,
                  ears = fox.ears,
                  mood = mood ?: Mood.HAPPY,
                  gear = fox.gear,
                  asWolf = pi == 1,
                )
              // The drawing is cleared from semantics because the merged card label already names
              // each pet.
              Canvas(Modifier.size(64.dp).clearAndSetSemantics {}) {
                drawPet(look, 0.0, breathe = true)
              }
              InkText(
                fox.name,
                SelmelioType.body(15f, FontWeight.Black)
                  .copy(textAlign = TextAlign.Center),
                if (big) Modifier.fillMaxWidth() else Modifier.widthIn(max = 88.dp),
              )
              if (mood != null) {
                Band(
                  stringResource(moodLabel(mood)),
                  moodBackdrop(mood),
                  12f,
                  Modifier.testTag("double_mood_${fox.id}"),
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
            drawEgg(Hue.BUTTER, EggWrap.GINGHAM, hatching = true)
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
        .then(pressable(Modifier, off, visitSrc))
        .alpha(if (busy) 0.6f else 1f)
        .sticker(visitColor.value, radius = 16.dp, border = 2.dp)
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
          .sticker(Color.White, radius = 14.dp, border = 2.dp)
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
