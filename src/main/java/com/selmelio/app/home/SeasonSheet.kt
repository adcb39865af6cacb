/*
 * Shows the running season in a sheet: its goal and progress, one card per season card (face up
 * once the goal's progress reaches the card's share), and the reward. The cards seen so far are
 * read from HomeViewModel when the sheet opens, and the face-up count is recorded when it leaves
 * composition, so cards that turned face up since the last visit can be marked new.
 */
package com.selmelio.app.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Mood
import com.selmelio.core.model.Season
import com.selmelio.core.model.SeasonLanguage

/**
 * The season sheet for [season]; with no season loaded there is nothing to show and nothing is
 * composed. Closing goes through [onClose].
 */
@Composable
fun SeasonSheetHost(
    model: HomeViewModel,
    season: Season?,
    couple: CoupleState,
    onClose: () -> Unit,
) {
    if (season == null) return
    val language = SeasonLanguage.tag(LocalConfiguration.current.locales[0])
    val faceUp = season.faceUp
    // Read once per season, so the cards that are new stay marked while the sheet is open.
    val seenFrom = remember(season.id) { model.cardsSeen(season) }
    val latestFaceUp = rememberUpdatedState(faceUp)
    DisposableEffect(season.id) {
        onDispose { model.markCardsSeen(season, latestFaceUp.value.count { it }) }
    }
    val theirs = couple.theirPet.look(Mood.HAPPY)
    // The reward gear worn by their pet, shown on the last card.
    val rewardLook = Gear.of(season.goal.reward.gear)?.let { theirs.copy(gear = it) }
    PaperSheet(Season.text(season.name, language), onClose, null, {}) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val cardW = minOf(maxWidth - 32.dp, 360.dp)
            LazyColumn(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                item(key = "goal") { SeasonGoal(season, Modifier.width(cardW)) }
                seasonCards(season, faceUp, seenFrom, theirs, rewardLook, language, cardW)
                item(key = "reward") { SeasonReward(season, Modifier.width(cardW)) }
            }
        }
    }
}

/**
 * One season card, number [index] of [count]. A face-down card shows only where it unlocks; a
 * face-up card shows its text, marked new when its index is at or past [seenFrom]. The last card
 * carries [rewardLook] when there is one, otherwise their pet.
 */
@Composable
fun SeasonCard(
    index: Int,
    count: Int,
    card: Season.Card,
    faceUp: Boolean,
    seenFrom: Int,
    season: Season,
    theirs: PetLook,
    rewardLook: PetLook?,
    language: String,
    modifier: Modifier = Modifier,
) {
    val text = Season.text(card.text, language)
    val description =
        if (faceUp) stringResource(R.string.season_card_a11y, index + 1, count, text)
        else stringResource(R.string.season_card_locked_a11y, index + 1, count)
    val isNew = faceUp && index >= seenFrom
    Column(
        modifier
            .rotate(if (index % 2 == 0) -1.5f else 1.5f)
            .sticker(if (faceUp) Color(0xFFFFFBEA) else Color(0xFFD9CDD3), radius = 18.dp, lift = if (isNew) 5.dp else 3.dp)
            .clearAndSetSemantics { contentDescription = description }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (faceUp) {
            if (isNew) InkText(stringResource(R.string.season_wrap_new), SelmelioType.body(12f, FontWeight.Black))
            val look = if (index == count - 1) rewardLook ?: theirs else theirs
            Canvas(Modifier.size(64.dp)) { drawPet(look, 0.0, calm = true) }
            InkText(text, SelmelioType.hand(20f))
        } else {
            InkText("?", SelmelioType.shout(36f))
            InkText(stringResource(R.string.season_unlocks_at, card.at), SelmelioType.body(13f, FontWeight.Black))
        }
        // The last card says how to earn the reward until the goal is done.
        if (index == count - 1 && season.goal.doneAt == null) {
            InkText(stringResource(R.string.season_reward_reach), SelmelioType.body(12f, FontWeight.Bold))
        }
    }
}

/** The goal: what to do together, and how far along it is. */
@Composable
private fun SeasonGoal(season: Season, modifier: Modifier) {
    val goal = season.goal
    val what = when (goal.kind) {
        Season.Kind.Hugs -> stringResource(R.string.season_kind_hugs, goal.target)
        Season.Kind.Rallies -> stringResource(R.string.season_kind_rallies, goal.target)
        Season.Kind.Reveals -> stringResource(R.string.season_kind_reveals, goal.target)
        Season.Kind.BothDays -> stringResource(R.string.season_kind_both_days, goal.target)
        is Season.Kind.Other -> null
    }
    val done = goal.doneAt != null
    val progress =
        if (done) stringResource(R.string.season_progress_done_a11y, goal.progress, goal.target)
        else stringResource(R.string.season_progress_a11y, goal.progress, goal.target)
    Column(
        modifier
            .sticker(Color(0xFFFFE694), radius = 18.dp, lift = 3.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        InkText(stringResource(R.string.season_goal_title), SelmelioType.body(13f, FontWeight.Black))
        if (what != null) InkText(what, SelmelioType.shout(20f))
        InkText(if (done) stringResource(R.string.season_goal_stamp) else progress, SelmelioType.hand(18f))
    }
}

/** The reward: the gear and sprinkles, kept secret until the goal is done. */
@Composable
private fun SeasonReward(season: Season, modifier: Modifier) {
    val reward = season.goal.reward
    val done = season.goal.doneAt != null
    val description =
        if (done) stringResource(R.string.season_reward_a11y, reward.gear, reward.sprinkles)
        else stringResource(R.string.season_reward_secret)
    Column(
        modifier
            .fillMaxWidth()
            .sticker(Color.White, radius = 18.dp, lift = 3.dp)
            .clearAndSetSemantics { contentDescription = description }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        InkText(stringResource(R.string.season_reward_heading), SelmelioType.body(13f, FontWeight.Black))
        InkText(
            stringResource(if (done) R.string.season_reward_yours else R.string.season_reward_secret),
            SelmelioType.hand(18f),
        )
    }
}
