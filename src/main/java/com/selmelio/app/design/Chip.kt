/*
 * Draws a short label in a filled, dark-bordered rounded shape whose corners and padding can
 * follow the system font scale.
 */
package com.selmelio.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The tiny thing with a border.
 *
 * [softCornersAtLargeText]: above 1.3x font scale the pill's ends flatten
 * into an 18dp rounded rect with wider horizontal padding; at normal font
 * scales the chip stays a pill.
 */
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    fill: Color = Color.White,
    textColor: Color = Color(0xFF2B1236),
    style: TextStyle = SelmelioType.body(13f, FontWeight.Black),
    softCornersAtLargeText: Boolean = false,
) {
    // Both must hold: with the flag off even a 2.0 font scale keeps the pill, and exactly 1.3
    // still counts as normal.
    val largeText = softCornersAtLargeText && LocalDensity.current.fontScale > 1.3f
    // Percent-based radius: 50 makes each corner half the height, so the ends are full
    // semicircles.
    val shape = if (largeText) RoundedCornerShape(18.dp) else RoundedCornerShape(50)
    // Background and border come before padding in the chain, so they enclose the padded area, not
    // just the glyphs.
    InkText(
        text = text,
        style = style.copy(color = textColor),
        // One swipe stop for the whole thing, not one per glyph.
        modifier = modifier
            .background(fill, shape)
            .border(2.5.dp, Color(0xFF2B1236), shape)
            .padding(horizontal = if (largeText) 14.dp else 10.dp, vertical = 4.dp)
            .semantics(mergeDescendants = true) {},
    )
}
