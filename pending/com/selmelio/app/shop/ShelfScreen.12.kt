/*
 * Shows a bottom-centred toast that slides up while a shelf reward or notice is pending. Its
 * message, background colour, pet mood and spoken announcement are all chosen from the two shared
 * states, and a reward takes precedence over a notice. The toast hides only when both states are
 * null, so whatever sets them must clear both to dismiss it.
 */
package com.selmelio.app.shop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Mood

@Composable
private fun BoxScope.ShelfToast(
    rewardState: MutableState<ShelfReward?>,
    noticeState: MutableState<ShelfNotice?>,
    couple: CoupleState,
) {
    // Visibility is recomputed from both states on each recomposition, so setting either one to
    // non-null shows the toast.
    val isToast = rewardState.value != null || noticeState.value != null
    // Keeps the last shown pair so the exit animation still draws the same content.
    val shown = remember { mutableStateOf<Pair<ShelfReward?, ShelfNotice?>>(null to null) }
    if (isToast) shown.value = rewardState.value to noticeState.value
    AnimatedVisibility(
        visible = isToast,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
    ) {
        val reward = shown.value.first
        val notice = shown.value.second
        // Only a missing reward plus an Oops notice counts as defeat, so a reward paired with Oops
        // still shows the success look.
        val defeat = reward == null && notice == ShelfNotice.Oops
        // Order sets precedence: a reward first, then AlreadyYours, with the oops text as the
        // fallback for every other case, including a null notice.
        val message = when {
            reward != null -> stringResource(R.string.shelf_got_it)
            notice == ShelfNotice.AlreadyYours -> stringResource(R.string.shelf_already_yours)
            else -> stringResource(R.string.shelf_oops)
        }
        val setName = reward?.let { shelfSetName(it.setId) }
        // Spoken text: a claimed reward is announced in full, anything else reuses the short message.
        val announcement = if (reward != null) {
            // The sprinkle count picks the plural form and also fills the second format argument.
            // A null set name is passed as an empty string.
            pluralStringResource(
                R.plurals.shelf_claimed_toast,
                reward.sprinkles,
                setName ?: "",
                reward.sprinkles,
            )
        } else {
            message
        }

        // Clearing child semantics means screen readers speak only the announcement, not the text
        // and chip separately. The polite live region reads changes without interrupting, and the
        // tag lets UI tests find the toast.
        StickerCard(
            Modifier
                .padding(horizontal = 16.dp)
                .clearAndSetSemantics {
                    contentDescription = announcement
                    liveRegion = LiveRegionMode.Polite
                    testTag = "shelf_toast"
                },
            Color(if (defeat) 0xFFFFE3EE else 0xFFC9F5DF),
            24.dp,
            4.dp,
        ) {
            Row(
                modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the partner's pet with no gear or finish, and its mood follows the defeat
                // flag.
                ShelfPet(
                    design = couple.theirPet.design,
                    gear = Gear.NONE,
                    finish = null,
                    size = 48.dp,
                    mood = if (defeat) Mood.MEH else Mood.HAPPY,
                )
                // A weight with fill set to false lets long text shrink to make room for the chip
                // without stretching short text.
                InkText(
                    message,
                    style = SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The price chip appears only for a reward and shows its sprinkle count.
                if (reward != null) {
                    Chip(stringResource(R.string.shop_price, reward.sprinkles), container = Color(0xFFFFD23F))
                }
            }
        }
    }
}

/**
 * Dark text colour for the toast message, set over the body type style.
 */
private val ink = Color(0xFF2B1236)
