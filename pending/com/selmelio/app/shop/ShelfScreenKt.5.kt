/*
 * Draws the footer under one shelf set, choosing among four states: a "got it" chip once the set
 * is claimed, a claim button, nothing, or a count of items still needed. The claim button hands
 * the set to store.claim, and ui.claimingId tracks the claim in flight. While claimingId is set,
 * every claim button is disabled, other sets' buttons are dimmed, and the claiming set shows a
 * spinner in place of its label. The chip's pop-in animation plays only when the claim happens
 * while the footer is on screen.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Shelf

private val ink = Color(0xFF2B1236)

/**
 * Branch order matters: a claimed set always shows the chip, and readOnly only suppresses the
 * claim button and the remaining count.
 */
@Composable private fun Footer(
    set: Shelf.ShelfSet,
    name: String,
    ui: ShelfUi,
    store: ShelfStore,
    readOnly: Boolean,
) {
    // True when the set was already claimed when first shown, so the chip starts fully visible.
    val claimedNow = remember(set.id) { set.claimedAt != null }
    when {
        set.claimedAt != null -> {
            val animationsOff = rememberAnimationsOff()
            val density = LocalDensity.current
            // Starting at 1 when the set was already claimed makes the animateTo(1f) below a
            // no-op, so only a fresh claim animates up from 0.
            val pop = remember { Animatable(if (claimedNow) 1f else 0f) }
            // Keyed on Unit, this runs once each time the claimed branch enters composition; the
            // spring's 0.6 damping ratio lets pop.value overshoot past 1 before settling.
            LaunchedEffect(Unit) {
                pop.animateTo(
                    1f,
                    if (animationsOff) tween(250) else spring(dampingRatio = 0.6f, stiffness = 400f),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Because of the spring overshoot, alpha is clamped to 0..1 while scale may
                // briefly exceed full size; for example, pop 0.5 gives scale 0.8.
                Chip(
                    stringResource(R.string.shelf_got_it),
                    Modifier.shelfLayer("shelf_got_it_${set.id}", density, false) {
                        // Scales the chip from 60% up to full size as it pops in.
                        RoomLayerTransform(scale = if (animationsOff) 1f else pop.value * 0.4f + 0.6f) to
                            pop.value.coerceIn(0f, 1f)
                    },
                )
            }
        }
        set.isClaimable && !readOnly -> {
            val source = remember { MutableInteractionSource() }
            val scale = pressScale(source, ui.claimingId == null)
            val mine = ui.claimingId == set.id
            // This is also true for this set's own claim, so clickable disables the pressed button
            // too; the alpha check excludes mine to keep it opaque.
            val anotherClaiming = ui.claimingId != null
            val claimA11y = stringResource(R.string.shelf_claim_a11y, name)
            // The sprinkle count is passed twice: once to pick the plural form and once as the
            // format argument.
            val claimHint = pluralStringResource(R.plurals.shelf_claim_hint, set.reward.sprinkles,
                set.reward.sprinkles)
            val loading = stringResource(R.string.loading)
            Box(modifier = Modifier.fillMaxWidth()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Dim the button while a different set is being claimed.
                    alpha = if (anotherClaiming && !mine) 0.5f else 1f
                }
                .heightIn(min = 44.dp)
                .sticker(Color(0xFFFF5FA2), 16.dp, 2.dp)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = !anotherClaiming,
                    role = Role.Button,
                ) { store.claim(set) }
                .clearAndSetSemantics {
                    contentDescription = claimA11y
                    if (mine) stateDescription = loading
                    if (anotherClaiming) disabled()
                    // Repeats the claim action for accessibility services, using the reward hint
                    // as the action label, and returns true to report it handled.
                    onClick(label = claimHint) { store.claim(set); true }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label only on the set whose claim is in flight.
                if (mine) {
                    InkSpinner(16.dp, Color.White)
                } else {
                    InkText(
                        stringResource(R.string.shelf_claim_btn, set.reward.sprinkles),
                        SelmelioType.body(17f, FontWeight.Black).copy(
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }
        }
        // Read-only or finished sets that are neither claimed nor offering a claim show nothing;
        // otherwise the count is need minus have.size (need 5 with 3 held gives 2), and the empty
        // clearAndSetSemantics hides it from screen readers.
        readOnly || set.isFinished -> Unit
        else -> InkText(
            pluralStringResource(R.plurals.shelf_to_go, set.need - set.have.size,
                set.need - set.have.size),
            SelmelioType.hand(18f).copy(color = ink),
            Modifier.alpha(0.7f).clearAndSetSemantics { },
        )
    }
}
