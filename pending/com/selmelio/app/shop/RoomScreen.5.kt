/*
 * Draws the room screen's top bar and the card that confirms throwing away decorating changes, and
 * provides helpers that route decorating actions to a `RoomStore`. The top bar shows a sprinkle
 * count, preferring the screen's own value over the shared couple state. `closeDecorating` shows
 * the confirmation card only when there are unsaved changes. The card's buttons clear that request
 * through `onTossAsk(null)`. `onItemPicked` also clears any pending request before it starts a
 * purchase in the given scope.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.StickerCard
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.RoomItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun TopBar(ui: RoomUi, state: CoupleState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f gives the title column all the width the chip does not use, so the chip sits
        // at the end of the row.
        Column(
            modifier = Modifier.weight(weight = 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            InkText(
                text = stringResource(id = R.string.room_for_you_two),
                style = SelmelioType.body(sizeSp = 13f, weight = FontWeight.ExtraBold).copy(color = ink),
            )
        }
        // A non-null screen value wins: ui 40 with state 25 shows 40, while ui null shows 25.
        val sparkleCount = ui.sprinkles ?: state.sprinkles
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so 1 and 5 read differently.
        val sparkleA11y = pluralStringResource(
            id = R.plurals.room_sprinkles_a11y,
            count = sparkleCount,
            sparkleCount,
        )
        // The visible text is the price-formatted count, but its semantics are replaced so screen
        // readers hear only the plural description.
        Chip(
            text = stringResource(id = R.string.room_price, sparkleCount),
            modifier = Modifier.clearAndSetSemantics { contentDescription = sparkleA11y },
        )
    }
}

/**
 * `ask` may be null when Toss is tapped, and then the screen never closes.
 */
@Composable
private fun RoomBodyContent(
    onTossAsk: (TossAsk?) -> Unit,
    store: RoomStore,
    ask: TossAsk?,
    onGoBack: () -> Unit,
) {
    StickerCard(color = Color.White, radius = 24.dp, shadow = 6.dp) {
        Column(
            modifier = Modifier.padding(all = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(
                text = stringResource(id = R.string.room_toss_title),
                style = SelmelioType.shout(sizeSp = 22f).copy(textAlign = TextAlign.Center),
                modifier = Modifier.semantics { heading() },
            )
            // Tossing ends decorating; only `closeAfter` decides whether the screen closes as well.
            PillButton(
                text = stringResource(id = R.string.room_toss),
                onClick = {
                    onTossAsk(null)
                    store.cancelDecorating()
                    if (ask?.closeAfter == true) onGoBack()
                },
                height = 44.dp,
            )
            // Keep only dismisses the card, so decorating and its changes remain.
            SoftButton(
                text = stringResource(id = R.string.room_keep),
                onClick = { onTossAsk(null) },
            )
        }
    }
}

/** Ink -- text colour used in the top bar. */
private val ink = Color(0xFF2B1236)

private fun tabIndexOf(state: MutableState<Int>): Int = state.value

private fun setTabIndex(state: MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * The confirmation is requested with closeAfter false, so confirming ends decorating but stays on
 * the screen.
 */
private fun closeDecorating(
    onTossAsk: (TossAsk?) -> Unit,
    store: RoomStore,
    uiState: State<RoomUi>,
) {
    val hasUnsavedChanges = uiState.value.hasChanges
    if (hasUnsavedChanges) {
        onTossAsk(TossAsk(closeAfter = false))
    } else {
        // With no changes there is nothing to lose, so decorating ends without asking.
        store.cancelDecorating()
    }
}

private fun onItemPicked(
    onTossAsk: (TossAsk?) -> Unit,
    scope: CoroutineScope,
    store: RoomStore,
    item: RoomItem,
) {
    onTossAsk(null)
    // The purchase runs in a coroutine, so this function returns before the purchase finishes.
    scope.launch { purchaseRoomItem(store, item) }
}
