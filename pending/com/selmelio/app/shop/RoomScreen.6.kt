/*
 * Renders the room screen's viewing mode in Compose, picking one of three branches from the RoomUi
 * flags. A loaded room comes first, then a failed load, and otherwise a spinner. RoomStore
 * receives the decorate, retry and note-dismiss actions directly. The parent's callbacks receive
 * catalogue item taps and the catalogue's vertical position.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.RoomItem
import kotlinx.coroutines.launch

/**
 * Fully opaque colour shared by every hand-lettered text in this screen.
 */
private val ink = Color(0xFF2B1236)

// Draws the room viewing screen: the top bar, then either the room card with its
// catalogue and decorate button, an error state with retry, or a loading spinner.
@Composable
private fun Viewing(
    store: RoomStore,
    ui: RoomUi,
    state: CoupleState,
    onDecorate: (RoomItem) -> Unit,
    onCatalogueTop: (Int) -> Unit,
) {
    // The scope is remembered across recompositions and cancelled when Viewing leaves the
    // composition, so a retry's coroutine ends with the screen.
    val scope = rememberCoroutineScope()
    TopBar(ui, state)
    // Branch order matters: loaded is tested first, so if both flags were set the room would still
    // show, and the spinner covers the case where neither is set.
    when {
        ui.loaded -> {
            // The trailing lambda is empty, so tapping the card here does nothing.
            RoomCard(ui.layout, state, 1f, true, roomLabel(ui)) {}
            Status(ui, store)
            PillButton(
                text = stringResource(R.string.room_decorate_btn),
                onClick = store::startDecorating,
                modifier = Modifier.padding(bottom = 6.dp),
                height = 52.dp,
            )
            // Item taps go to the parent through onDecorate, not to the store; the reported offset
            // is a Float in pixels cut by toInt, so 412.7 becomes 412.
            Catalogue(
                ui = ui,
                state = state,
                onItemClick = onDecorate,
                // Reports the catalogue's vertical offset within its parent
                modifier = Modifier.onGloballyPositioned { onCatalogueTop(it.positionInParent().y.toInt()) },
            )
            InkText(
                stringResource(R.string.room_earn),
                SelmelioType.hand(20f).copy(color = ink),
                modifier = Modifier.padding(bottom = 20.dp),
            )
        }
        ui.loadFailed -> Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        ) {
            InkText(
                stringResource(R.string.room_unreachable),
                SelmelioType.hand(22f).copy(color = ink, textAlign = TextAlign.Center),
            )
            // Retry runs store.load inside the remembered scope rather than on the click thread
            // directly.
            SoftButton(
                text = stringResource(R.string.room_try_again),
                color = Color.White,
                onClick = { scope.launch { store.load() } },
            )
            // The banner appears only while a note is present, and dismissing it is left to the
            // store.
            ui.note?.let { NoteBanner(it, onDismiss = store::dismissNote) }
        }
        else -> Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The caption is read here because stringResource is composable and cannot be called
            // inside the semantics block.
            val loadingCaption = stringResource(R.string.loading)
            InkSpinner(size = 36.dp, modifier = Modifier.semantics { contentDescription = loadingCaption })
        }
    }
}
