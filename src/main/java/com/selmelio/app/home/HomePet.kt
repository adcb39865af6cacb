/*
 * The Home tab's pet: a hello line, my pet on its stage (or its empty bed while it is out on an
 * adventure, and the adventure's reveal when one is waiting), the line it says when tapped, and
 * its level, streak and glow. A tap squishes the pet and asks it for a line; a long press opens
 * the sticker menu.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.GlowMeter
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.drawStreakFlame
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.core.art.PetReaction
import com.selmelio.core.art.drawPet
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** My pet on the Home tab, from [state]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomePet(
    state: HomeState,
    onTap: () -> Unit,
    onUnwrap: () -> Unit,
    onKeep: () -> Unit,
    stickers: StickerPetActions? = null,
) {
    // When animations are off, a tap does not squish the pet and the pet is drawn calm.
    val off = rememberAnimationsOff()
    // The bob clock also timestamps each new reaction, so a reaction and the idle bob share one
    // timeline.
    val clock = rememberBobClock(off)
    val scope = rememberCoroutineScope()
    // A scale of 1 means no squish. A tap animates it through squishPet, and the Canvas layer
    // reads it on every frame.
    val squish = remember { Animatable(1f) }
    // A new reaction tick replays its reaction from the moment it arrives on this stage's clock.
    val tick = state.reaction
    // Keyed on the tick, so recompositions that keep the same tick keep the same start time and
    // don't restart the reaction. A null tick gives no reaction.
    val reaction = remember(tick) { tick?.let { PetReaction(it.reaction.kind, it.reaction.spot, clock.value) } }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Marked as a heading, so screen readers can jump to the top of the Home pet.
        InkText(
            stringResource(R.string.home_hi, state.myName),
            SelmelioType.shout(30f).copy(textAlign = TextAlign.Center),
            Modifier.semantics { heading() },
        )
        // Screen readers hear the fuller practice description instead of the short chip text.
        if (state.practice) {
            val practice = stringResource(R.string.home_practice_a11y)
            Chip(stringResource(R.string.home_practice), Modifier.clearAndSetSemantics { contentDescription = practice }, fill = Color(0xFFFFD23F))
        }
        // The reveal is shown whether or not the pet is out, above either the stage or the bed.
        state.reveal?.let {
            AdventureReveal(it, state.petName, state.aloneName, state.walkers, state.revealUnwrapped, onUnwrap, onKeep)
        }
        // The bed keeps the stage's 260dp height, so the content below doesn't shift when the pet
        // leaves or returns. Tapping the bed still goes to onTap.
        if (state.petOut) {
            AdventureBed(state.petName, onTap, Modifier.fillMaxWidth().height(260.dp))
        } else {
            // The mood word is lowercased because it sits inside a sentence, for example the pet's
            // name followed by "sleepy".
            val a11y = stringResource(R.string.home_pet_a11y, state.petName, stringResource(moodLabel(state.mood)).lowercase())
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .sticker(moodBackdrop(state.mood), 28.dp, 4.dp)
                    .semantics { contentDescription = a11y }
                    .combinedClickable(
                        role = Role.Button,
                        onLongClick = stickers?.onMenu,
                    ) {
                        // The squish runs in its own coroutine, so onTap is called straight away
                        // without waiting for it. onTap also runs when animations are off.
                        if (!off) scope.launch { squishPet(squish) }
                        onTap()
                    },
            ) {
                // The squish is applied as a graphics layer, so only the drawing scales and the
                // stage's size and layout stay the same.
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .padding(12.dp)
                        .graphicsLayer { scaleX = squish.value; scaleY = squish.value },
                ) {
                    // The pet is drawn from its look at the current clock time, with any running
                    // reaction layered on.
                    drawPet(state.look, clock.value, reaction = reaction, calm = off)
                }
            }
        }
        // Without a line, no speech bubble is composed at all.
        state.line?.let { line ->
            val said = stringResource(R.string.home_says_a11y, state.petName, line)
            // The name caption and the line are cleared and read together as one sentence.
            Column(
                Modifier.fillMaxWidth().sticker(Color.White, 18.dp, 3.dp).padding(12.dp)
                    .clearAndSetSemantics { contentDescription = said },
            ) {
                InkText(stringResource(R.string.home_pet_say, state.petName), SelmelioType.body(13f))
                InkText(line, SelmelioType.hand(22f))
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Chip(stringResource(R.string.home_level, state.level), fill = Color(0xFFFFD23F))
            // The plural form follows streakDays, so 1 and 5 days pick different wordings.
            val streak = pluralStringResource(R.plurals.home_streak_a11y, state.streakDays, state.streakDays)
            Row(
                Modifier.clearAndSetSemantics { contentDescription = streak },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The flame is decoration only. The parent row's cleared semantics stand in for it
                // and the number.
                Canvas(Modifier.size(18.dp, 22.dp)) { drawStreakFlame(Color(0xFFFF4D3D)) }
                InkText(state.streakDays.toString(), SelmelioType.shout(22f))
            }
            // This chip is only shown while the streak is at risk.
            if (state.streakAtRisk) Chip(stringResource(R.string.home_streak_ends_soon), fill = Color(0xFFFF5FA2), textColor = Color.White)
        }
        // The spoken glow is rounded, so 72.6 is read as 73, while the meter below gets the
        // unrounded value.
        val glow = stringResource(R.string.home_glow_value_a11y, state.glow.roundToInt())
        Column(Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = glow }) {
            InkText(stringResource(R.string.home_glow), SelmelioType.body(13f))
            GlowMeter(state.glow)
        }
    }
}
