/*
 * Builds themed Compose pieces for the shop: a bordered pill label, a press-driven scale factor,
 * and a sideways-scrolling row of treat cards. TreatsRow runs tagsOf on every treat to find the
 * largest tag count. It then hands that count, plus whether the item is affordable, to each
 * TreatCard. pressScale only reads pressed state from a source the caller owns, so that same
 * source must also drive the clickable it reflects.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.Shop
import com.selmelio.core.model.ShopItem
import java.time.Instant

private data class Tag(val label: String, val fill: Color, val text: Color)
// Frames in priority order: the limited-time tag, then overlapping corner
// frames, then the item's own highlight, then the best-value treat.
private fun tagsOf(item: ShopItem): List<Tag> {
    val tags = mutableListOf<Tag>()
    /**
     * Only the presence of an end time is checked here; it is not compared with any time.
     */
    if (item.availableUntil != null) {
        tags += Tag("LIMITED", Peach400, SurfaceOn900)
    }
    if (Frame.NEW in item.frames) tags += Tag("NEW DROP", Plum600, SurfaceOn900)
    /**
     * An item framed both NEW and SEASONAL gets both tags.
     */
    if (Frame.SEASONAL in item.frames) tags += Tag("SEASONAL", Peach500, SurfaceOn900)
    /**
     * The highlight is uppercased, so "sale" shows as "SALE".
     */
    if (item.highlight != null) tags += Tag(item.highlight.uppercase(), Mint400, SurfaceOn900)
    if (item.bestValue) tags += Tag("Best value", Peach400, SurfaceOn900)
    /**
     * Example: a limited item with a NEW frame and bestValue yields LIMITED, NEW DROP, Best value,
     * which is a count of 3 toward tagSlots.
     */
    return tags
}
