/*
 * Builds a profile column of couple cards from its parameters: a fading egg-prize notice, a
 * verification chip, streak and level cards, an egg card while eggs remain, streak milestones and
 * a recap shelf. UsCards holds no data of its own and reports every action through callbacks. Its
 * only local state is whether the egg odds sheet is open. That sheet is composed after the column
 * rather than inside it.
 */
package com.selmelio.app.me

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.pair.Verification
import com.selmelio.app.pair.VerifyChip
import com.selmelio.app.pair.rememberVerifyShare
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Shop
import com.selmelio.core.rules.RecapPeriod

const val LEVEL_METER_TAG = "level-meter"

const val EGG_ART_TAG = "egg-art"

const val EGG_OPEN_TAG = "egg-open"

const val EGG_PRIZE_TAG = "egg-prize"

// House-shaped path data.
private val HOUSE = "M7 1.5 L13 6.8 L11.6 6.8 L11.6 12.5 L8.6 12.5 L8.6 9 L5.4 9 L5.4 12.5 L2.4 12.5 L2.4 6.8 L1 6.8 Z"

// Eight shelf fill colors, as ARGB.
private val SHELF_FILLS =
    listOf(
        0xFFFF5FA2L, 0xFFFF4D3DL, 0xFFFFD23FL, 0xFF3DDC97L,
        0xFF2F4BFFL, 0xFFC8D2FFL, 0xFFFFE4CFL, 0xFFDFF0FFL,
    )

@Composable
fun UsCards(
    couple: CoupleState,
    verification: Verification,
    checking: Boolean,
    verifyUrl: () -> String,
    modifier: Modifier = Modifier,
    eggOpening: LiveMessage.Opening? = null,
    eggPrize: LiveMessage.Prize? = null,
    onOpenEgg: () -> Unit = {},
    onDismissEggPrize: () -> Unit = {},
    nowMs: () -> Long = { System.currentTimeMillis() },
    onVerifyShareOpened: () -> Unit = {},
    shop: Shop? = null,
    wrapped: RecapUi = RecapUi(),
    onOpenWrapped: ((RecapPeriod) -> Unit)? = null,
) {
    // rememberSaveable keeps this flag across configuration changes. EggCard's odds callback sets
    // it, and the sheet's dismiss callback clears it.
    var showEggOdds by rememberSaveable { mutableStateOf(false) }

    // When this flag is true, the prize notice appears and disappears with no transition. The same
    // flag is also passed to VerifyChip.
    val animationsOff = rememberAnimationsOff()

    val verifyShare = rememberVerifyShare(verifyUrl, onVerifyShareOpened)
    Column(
        modifier = modifier.fillMaxWidth().widthIn(max = 440.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AnimatedVisibility(
            visible = eggPrize != null,
            enter = if (animationsOff) androidx.compose.animation.EnterTransition.None else fadeIn(),
            exit = if (animationsOff) androidx.compose.animation.ExitTransition.None else fadeOut(),
        ) {
            // Keeps the last prize so the notice can fade out after it is cleared.
            val prize = remember { mutableStateOf(eggPrize) }
            // Only a non-null prize overwrites the remembered one. When eggPrize becomes null and
            // the exit fade runs, the notice keeps showing the last prize instead of going blank.
            if (eggPrize != null) prize.value = eggPrize
            // If no prize was ever remembered, nothing is drawn.
            val shown = prize.value ?: return@AnimatedVisibility
            EggPrizeNotice(shown, shop, onDismissEggPrize)
        }

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            VerifyChip(verification, checking, animationsOff, verifyShare, onFile = true)
        }

        // Stack the two cards on narrow widths or at large font scales.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The comparison is strict. At a font scale of exactly 1.3 and a width of 320dp the
            // cards stay side by side. At a font scale of 1.4, or a width of 280dp, they stack.
            val stacked = LocalDensity.current.fontScale > 1.3f || maxWidth < 300.dp
            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    StreakCard(couple, Modifier.fillMaxWidth())
                    LevelCard(couple.level, Modifier.fillMaxWidth())
                }
            } else {
                // Side by side, both cards stretch to the taller one's height.
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each card gets weight 1f, so each takes half the row width minus the 10dp
                    // gap. fillMaxHeight inside the IntrinsicSize.Min row matches both cards to
                    // the taller one.
                    StreakCard(couple, Modifier.weight(1f).fillMaxHeight())
                    LevelCard(couple.level, Modifier.weight(1f).fillMaxHeight())
                }
            }
        }

        // A count of zero or below hides the egg card entirely.
        if (couple.eggs > 0) {
            val onShowOdds = { showEggOdds = true }
            EggCard(
                couple.eggs, couple.oldestEggTier, couple.me.id,
                couple.partner.name, eggOpening, onOpenEgg, nowMs, onShowOdds,
            )
        }

        // Only the streak's day count is passed in; milestone progress comes from that number
        // alone.
        Milestones(couple.streak.days)
        // Practice mode hides the shelf.
        if (onOpenWrapped != null && !couple.practice) {
            // A null onOpenWrapped or practice mode hides the shelf, whatever the recap data
            // holds.
            WrappedShelf(wrapped.years, wrapped.months, onOpenWrapped)
        }
    }

    // This sits outside the Column, so opening the sheet does not change the column's layout.
    if (showEggOdds) {
        val onDismissOdds = { showEggOdds = false }
        EggOddsSheet(onDismissOdds)
    }
}

// Streak milestones, in days.
val MILESTONES = listOf(7, 30, 100, 365)

/**
 * Builds one tag per goal. For example, milestoneTag(30) gives "milestone-30".
 */
fun milestoneTag(goal: Int) = "milestone-$goal"
