/*
 * Picks a single-row or stacked Compose layout for a jar card body from the width it is given. The
 * constrained body measures the widest word of each text with a shared TextMeasurer through
 * widestWordWidth and compares it to the width left beside the jar art and the slips. If every
 * word fits, art, words and slips share one row; otherwise art and slips share a top row and the
 * words span the full width below. JarCardBodyWords draws the texts in both layouts and wraps the
 * optional third text in a pill bubble.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText

@Composable
private fun BoxWithConstraintsScope.JarCardBodyConstrained(dateText: String, dateStyle: TextStyle, doneText: String, doneStyle: TextStyle, compText: String?, compStyle: TextStyle, i: Int, plans: List<Plan>, showCount: Boolean) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Width left for the words beside the jar art, the slips and the spacing between them
    val avail = with(density) { (maxWidth - 78.dp - 100.dp - 28.dp).toPx() }
    // Equals the bubble's 12dp horizontal padding on each side, so the bubbled word is checked
    // with its padding included.
    val gap = with(density) { 24.dp.toPx() }
    // One row only if no single word of any text would have to be broken
    val words = widestWordWidth(measurer, dateText, dateStyle) <= avail &&
        widestWordWidth(measurer, doneText, doneStyle) <= avail &&
        (compText == null ||
            widestWordWidth(measurer, compText, compStyle) + gap <= avail)
    if (words) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            JarArt(i, 78.dp)
            // Weight 1f gives the words only the width the art and slips leave over.
            JarCardBodyWords(
                dateText, dateStyle, doneText, doneStyle, compText, compStyle,
                Modifier.weight(1f)
            )
            // At most three plans are shown; a shorter list passes as it is.
            Slips(plans.take(3), showCount)
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the art to the start edge and the slips to the end edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                JarArt(i, 78.dp)
                Slips(plans.take(3), showCount)
            }
            JarCardBodyWords(
                dateText, dateStyle, doneText, doneStyle, compText, compStyle,
                Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun JarCardBodyWords(dateText: String, dateStyle: TextStyle, doneText: String, doneStyle: TextStyle, compText: String?, compStyle: TextStyle, wordsModifier: Modifier) {
    Column(
        modifier = wordsModifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        InkText(dateText, dateStyle)
        InkText(doneText, doneStyle)
        // A 50 percent corner gives round pill ends, and sharing one shape keeps the fill and the
        // border outline aligned.
        val bubbleShape = RoundedCornerShape(50)
        if (compText != null) {
            InkText(
                compText, compStyle,
                modifier = Modifier
                    .background(Color(0xFFFFD23F), bubbleShape)
                    .border(2.5.dp, ink, bubbleShape)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
    }
}

// Width in pixels of the widest word, splitting on spaces and non-breaking spaces
private fun widestWordWidth(measurer: TextMeasurer, text: String, style: TextStyle): Int {
    var widest = 0
    for (word in text.split(' ', '\u00a0')) {
        // Leading, trailing or repeated separators yield empty pieces, which are not measured.
        if (word.isEmpty()) continue
        val w = measurer.measure(word, style).size.width
        if (w > widest) widest = w
    }
    // Text with no words gives 0.
    return widest
}
