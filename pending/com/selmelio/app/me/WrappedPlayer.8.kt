/*
 * Builds parts of the wrapped recap screen: three thin wrappers that tag the shared pill and soft
 * buttons for tests, and a loading view. The save-all button sends taps through a guard that does
 * nothing while busy or before a share model exists, and it replaces its accessibility tree with a
 * single button node. The loading view picks its text from the recap period and an optional pair
 * of month counts. It rocks an egg unless reduced motion is on and exposes everything as one
 * polite live region.
 */
package com.selmelio.app.me

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.motionProbe
import com.selmelio.app.share.WrappedShareModel
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue
import com.selmelio.core.rules.RecapPeriod

@Composable
private fun buttonsDone(label: String, onPrimary: () -> Unit, primaryPulse: Float, modifier: Modifier) {
    // primaryPulse is passed straight through as the glow strength, so the caller drives any
    // pulsing.
    PillButton(label, onPrimary, modifier.testTag("wrapped-done"), glow = primaryPulse)
}

@Composable
private fun buttonsAgain(label: String, onAgain: () -> Unit, modifier: Modifier) {
    SoftButton(label, Color.White, onAgain, modifier.testTag("wrapped-again"), TextAlign.Center)
}

@Composable
private fun buttonsSaveAll(
    label: String,
    busy: Boolean,
    model: WrappedShareModel?,
    description: String,
    clickLabel: String,
    modifier: Modifier,
) {
    // Keying remember on busy and model rebuilds the click lambda whenever either one changes; a
    // lambda kept from an earlier composition would still test the old busy flag and call the old
    // model.
    SoftButton(
        label,
        Color(0xFFFFF4C8),
        remember(busy, model) {
            { if (!busy && model != null) model.saveAll() }
        },
        // The node gets a fixed description; while busy it is a live region instead of offering a click action.
        modifier.testTag("wrapped-save-all").clearAndSetSemantics {
            // clearAndSetSemantics drops the semantics of the visible label, so screen readers
            // hear this description rather than the label text.
            contentDescription = description
            role = androidx.compose.ui.semantics.Role.Button
            // Polite: announced without interrupting the user.
            if (busy) liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
            else onClick(clickLabel) { model?.saveAll(); true }
        },
        TextAlign.Center,
        enabled = !busy,
    )
}

/** The loading screen: a rocking egg with the unwrapping headline and, when known, the build progress. */
@Composable
private fun Loading(period: RecapPeriod, growing: Pair<Int, Int>?, reduceMotion: Boolean, inSheet: Boolean) {
    val headline = stringResource(if (period is RecapPeriod.Year) R.string.wrapped_unwrapping_year else R.string.wrapped_unwrapping_month)
    // The plural form is chosen by the second value and both values are format arguments, e.g.
    // Pair(3, 12) selects the form for 12 and fills in 3 and 12. With a null pair, building is
    // null and the plain layout is used.
    val building = growing?.let { pluralStringResource(R.plurals.recap_building_months, it.second, it.first, it.second) }
    // One node for the whole loading state.
    val loadingDesc = stringResource(R.string.wrapped_unwrapping_a11y, wrappedPeriodName(period))
    val rock = if (reduceMotion) {
        // Reduced motion: the egg stays still.
        0f
    } else {
        // The transition exists only while reduced motion is off, so nothing animates in the still
        // case.
        val t = rememberInfiniteTransition(label = "rock")
        // The angle eases from -4 to 4 degrees over 1200 ms and then back, a 2400 ms full swing.
        // Reading .value here means each frame's new angle reaches the canvas below.
        t.animateFloat(-4f, 4f, infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "rock").value
    }
    // In a sheet the block wraps its height instead of filling the screen; the padding gives it room.
    Column(
        (if (inSheet) Modifier.fillMaxWidth().padding(vertical = 24.dp) else Modifier.fillMaxSize()).testTag("wrapped-loading").clearAndSetSemantics {
            // The same period name is used as in the headline, so the spoken and shown states
            // match.
            contentDescription = loadingDesc
            // The build progress is read as the node's state.
            building?.let { stateDescription = it }
            // Because the node is a live region, a change in the progress text is announced as the
            // months build.
            liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
        },
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same angle goes to both the layer rotation and motionProbe, so the probe reads 0
        // whenever reduced motion holds the egg still.
        Canvas(Modifier.size(120.dp, 140.dp).graphicsLayer { rotationZ = rock }.motionProbe(rotateZ = rock)) { drawEgg(Hue.BUTTER, cracked = true) }
        // With build progress known, it leads and the headline becomes a dimmed second line.
        if (building != null) {
            InkText(
                building,
                SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
            )
            InkText(
                headline,
                SelmelioType.hand(20f).copy(color = Color(0xFF2B1236).copy(alpha = .7f), textAlign = TextAlign.Center),
            )
        } else {
            // With no progress known, the headline takes the full 24-point lead style instead.
            InkText(
                headline,
                SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
            )
        }
    }
}
