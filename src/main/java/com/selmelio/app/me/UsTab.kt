/*
 * The "Us" tab: the couple's cards and features as slots handed in by the caller, followed by the
 * "me" section with the quick-love gesture choice, side by side, and the key moves. A null slot is
 * left out. The key-move send screen is composed over the tab while it is open and closes itself
 * through the callback it gets.
 */
package com.selmelio.app.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.StickerCard
import com.selmelio.app.quick.QUICK_CHOICES
import com.selmelio.app.visit.longName
import com.selmelio.app.visit.shortName
import com.selmelio.core.model.GestureKind

/**
 * Lays out the Us tab. [minis] draws the key-move send screen and gets its close callback;
 * [onOpenKeyMove] starts a key move onto this phone. [quickLove] is the gesture the quick surfaces
 * send and [onQuickLove] stores a new choice. While [showBonds] is false (a bestie bond is open),
 * the partner-only quick love and side by side are left out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun UsTab(
    myName: String,
    onOpenKeyMove: () -> Unit,
    minis: @Composable (onClose: () -> Unit) -> Unit,
    cards: (@Composable () -> Unit)?,
    doubles: (@Composable () -> Unit)?,
    diary: (@Composable () -> Unit)?,
    mood: (@Composable () -> Unit)?,
    letters: (@Composable () -> Unit)?,
    plans: (@Composable () -> Unit)?,
    jar: (@Composable () -> Unit)?,
    scrapbook: (@Composable () -> Unit)?,
    quickLove: GestureKind,
    onQuickLove: (GestureKind) -> Unit,
    sideBySide: (@Composable () -> Unit)?,
    showBonds: Boolean,
) {
    // Saveable, so the key-move screen stays open across configuration changes.
    var moving by rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The slots keep the caller's order; a null one draws nothing.
            listOf(cards, doubles, diary, mood, letters, plans, jar, scrapbook).forEach { it?.invoke() }

            InkText(
                stringResource(R.string.me_title),
                SelmelioType.shout(26f),
                Modifier.semantics { heading() },
            )
            InkText(
                stringResource(R.string.me_you) + if (myName.isNotEmpty()) ": $myName" else "",
                SelmelioType.body(16f),
            )
            if (showBonds) {
                StickerCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        InkText(stringResource(R.string.me_quick_love), SelmelioType.body(18f))
                        InkText(stringResource(R.string.me_quick_love_hint), SelmelioType.hand(17f))
                        InkText(stringResource(R.string.me_quick_love_choose), SelmelioType.body(14f))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            QUICK_CHOICES.forEach { kind ->
                                val spoken = stringResource(longName(kind))
                                Chip(
                                    stringResource(shortName(kind)),
                                    Modifier
                                        .clickable(role = Role.RadioButton) { onQuickLove(kind) }
                                        .semantics {
                                            contentDescription = spoken
                                            selected = kind == quickLove
                                        },
                                    fill = if (kind == quickLove) Color(0xFFFFD6E8) else Color.White,
                                )
                            }
                        }
                    }
                }
                sideBySide?.invoke()
            }
            StickerCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SoftButton(stringResource(R.string.me_move_keys), Color(0xFFFFD6E8), { moving = true })
                    InkText(stringResource(R.string.me_move_keys_hint), SelmelioType.hand(17f))
                    SoftButton(stringResource(R.string.me_new_phone), Color.White, onOpenKeyMove)
                    InkText(stringResource(R.string.me_move_keys_footer), SelmelioType.hand(15f))
                }
            }
        }
        // Drawn after the column, so it lies on top of the tab.
        if (moving) minis { moving = false }
    }
}
