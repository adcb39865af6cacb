/*
 * Two private composables for the shop: a chip for choosing a finish (none, shiny or golden) and a
 * card confirming that an item was sent to the partner's pet. The chip shares one interaction
 * source between its press-scale effect and its click handling, and both are on only while the
 * chip is neither busy nor selected. Both composables replace their children's accessibility
 * semantics with a single localized description.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.ShopItem
import com.selmelio.core.model.Treat

private val ink = Color(0xFF2B1236)

@Composable
private fun FinishChip(
    finish: Finish?, selected: Boolean, busy: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    // Fifty percent corners give a pill; the background and border use the same shape so their
    // outlines match.
    val shape = RoundedCornerShape(50)
    // Remembered so that presses survive recomposition; pressScale and clickable must observe the
    // same source for the scale to follow touches.
    val source = remember { MutableInteractionSource() }
    val scale = pressScale(source, !busy && !selected)
    // The when covers null and both Finish values as an expression, so adding a Finish value will
    // not compile until a branch is added here and below.
    val label = stringResource(
        when (finish) {
            null -> R.string.shop_finish_none
            Finish.SHINY -> R.string.shop_finish_shiny
            Finish.GOLDEN -> R.string.shop_finish_golden
        }
    )
    val a11yLabel = stringResource(
        when (finish) {
            null -> R.string.shop_finish_none_a11y
            Finish.SHINY -> R.string.shop_finish_shiny_a11y
            Finish.GOLDEN -> R.string.shop_finish_golden_a11y
        }
    )
    // With the indication set to null, the scale change is the only visual press feedback.
    Box(
        modifier = modifier
            // 48 dp minimum height.
            .heightIn(min = 48.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(
                interactionSource = source, indication = null,
                enabled = !busy && !selected, role = Role.Button,
                onClick = onClick,
            )
            .clearAndSetSemantics {
                contentDescription = a11yLabel
                role = Role.Button
                this.selected = selected
                // A null finish gives the tag "finish-chip-none".
                testTag = "finish-chip-${finish?.rawValue ?: "none"}"
                // Only busy marks the chip disabled; a selected chip is not clickable but is
                // reported as selected rather than disabled.
                if (busy) disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        InkText(
            text = label,
            style = SelmelioType.body(12f, FontWeight.ExtraBold)
                .copy(color = ink, textAlign = TextAlign.Center),
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (selected) Color(0xFFC9F5DF) else Color.White, shape,
                )
                .border(2.5.dp, ink, shape)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

@Composable
private fun SentToast(
    item: ShopItem, state: CoupleState, partnerName: String, petName: String,
) {
    val treat = Treat.named(item.id)
    // The sticker is drawn with the partner's pet design, not the user's own pet.
    val design = state.theirPet.design
    val a11ySent = stringResource(R.string.shop_sent_a11y, item.name, petName, partnerName)
    StickerCard(
        Modifier
            .padding(horizontal = 16.dp)
            .clearAndSetSemantics {
                // One polite live-region utterance instead of the row's
                // separate texts.
                contentDescription = a11ySent
                liveRegion = LiveRegionMode.Polite
            },
        fill = Color(0xFFC9F5DF),
        cornerRadius = 24.dp,
        borderWidth = 4.dp,
    ) {
        // this passes the card's content scope to the sticker builder.
        sentToastSticker(design, state, partnerName, petName, treat, this)
    }
}
