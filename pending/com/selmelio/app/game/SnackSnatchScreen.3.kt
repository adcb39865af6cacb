/*
 * Draws the game's scoreboard row, pairing the local player and the partner. Each side's score
 * comes from game.scores by id, with a missing id counting as 0. Each side is drawn by a ScoreBox
 * with that side's pet look, tint, tilt and a pop scale. The pop scale is worked out from the
 * shared frame clock minus the wall time that claimAt stores under the latest claim's seq, so the
 * latest claimer's sticker animates as frames advance. Accessibility tools read the whole row as
 * one score description.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.core.art.GameArt
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState
import com.selmelio.core.rules.displayMood
import java.time.Instant
import kotlin.math.min

@Composable
private fun Scoreboard(
    game: GameState,
    state: GameScreenState,
    couple: CoupleState,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    off: Boolean,
) {
    val myId = state.myId
    val theirId = couple.partner.id
    val myScore = game.scores[myId] ?: 0
    val theirScore = game.scores[theirId] ?: 0
    val scoreDesc = stringResource(
        R.string.game_you_score, myScore, couple.partner.name, theirScore,
    )
    // At a font scale of 1.3, stack is false and size is 64; from 1.5 up, stack is true and size
    // drops to 48.
    val stack = LocalDensity.current.fontScale >= 1.5f
    val size = if (stack) 48 else 64

    val bob = rememberBobClock(off)

    // This is remembered with no keys, so it is captured once. Moods recomputed later, when a pet
    // or status changes, still use this first instant.
    val frameNow = remember { Instant.now() }
    // My pet's mood takes the partner's status, so this look is keyed on both. The partner's look
    // below is keyed on their pet only and is always winking.
    val myLook = remember(couple.myPet, couple.partner.status) {
        look(couple.myPet, displayMood(couple.myPet, frameNow, couple.partner.status))
    }
    val theirLook = remember(couple.theirPet) {
        look(couple.theirPet, displayMood(couple.theirPet, frameNow)).copy(winking = true)
    }
    // Sticker size follows the font scale, capped at 96.
    val stickerSize = min(LocalDensity.current.fontScale * 60f, 96f)
    val you = stringResource(R.string.game_you)

    // Scale for a player's sticker, popping right after their latest claim.
    fun pop(playerId: String): GameTransform {
        // Only the very last claim counts, and only if playerId made it. Otherwise t stays null,
        // and popScale gets null for this sticker.
        val last = state.claims.lastOrNull().takeIf { it?.by == playerId }
        val seqWall = last?.let { claimAt[it.seq] }
        // Elapsed time is the difference divided by 1000, so a difference of 2_500 gives t = 2.5.
        // Reading frame.value here makes this work rerun as the clock changes.
        val t = if (seqWall == null) null else (frame.value - seqWall) / 1_000.0
        val p = popScale(t, off)
        return GameTransform(scaleX = p, scaleY = p)
    }

    @Composable
    fun Player(
        look: PetLook,
        id: String,
        name: String,
        score: Int,
        colour: Color,
        tilt: Float,
        flipped: Boolean,
        tag: String,
        modifier: Modifier,
    ) {
        // The spec's arguments are positional, so their order must match ScoreBoxSpec's
        // parameters.
        ScoreBox(
            ScoreBoxSpec(off, stickerSize, size, bob, stack, look, name, score, colour, tilt, flipped, tag, modifier),
            pop(id),
        )
    }

    // The whole row reads as the running score line.
    Row(
        Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                contentDescription = scoreDesc
                testTag = "game_scoreboard"
            },
        // Past 1.5× font scale the score panels share the width and the VS sticker is dropped.
        horizontalArrangement = when {
            stack -> Arrangement.spacedBy(12.dp)
            else -> Arrangement.SpaceBetween
        },
        verticalAlignment = Alignment.Top,
    ) {
        // The weight is applied only when stacked, giving both panels equal shares of the row.
        val panels = if (stack) Modifier.weight(1f) else Modifier
        // My panel is the unflipped one, tinted pink and tilted 5°. The partner's panel below
        // mirrors it, flipped and tilted −5°.
        Player(myLook, myId, you, myScore, Color(0xFFFFD9E6), 5f, false, "game_sticker_me", panels)

        if (!stack) {
            // The VS sticker doodle, rotated 4°.
            Box(
                Modifier
                    .padding(top = 8.dp)
                    .size(52.dp)
                    .rotate(-4f),
                contentAlignment = Alignment.Center,
            ) {
                // The sticker art is remembered, so it is built once rather than on every
                // recomposition.
                val vs = remember { GameArt.sticker_8(Color(0xFFFFD23F)) }
                GameArtCanvas(pic = vs, modifier = Modifier.fillMaxSize())
                InkText(stringResource(R.string.game_vs), SelmelioType.shout(22f).copy(textAlign = TextAlign.Center))
            }
        }

        Player(theirLook, theirId, couple.partner.name, theirScore, Color(0xFFC9F5DF), -5f, true, "game_sticker_partner", panels)
    }
}
