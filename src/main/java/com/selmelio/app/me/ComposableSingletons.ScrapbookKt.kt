/*
 * Draws the scrapbook header pieces: a bold title announced to accessibility services as a
 * heading, and two 18 dp icon canvases that scale 24-unit glyph drawings to the canvas's pixel
 * size.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.InkText
import com.selmelio.core.zine.drawScissorsGlyph

@Composable
internal fun ScrapbookTitle() {
    // The heading semantics let screen-reader users jump to this title as a section start.
    InkText(
        stringResource(R.string.scrapbook_title),
        SelmelioType.body(17f, FontWeight.Black),
        modifier = Modifier.semantics { heading() },
    )
}

@Composable
internal fun ScrapbookBookGlyph() {
    // An empty clearAndSetSemantics block hides this decorative icon from accessibility services.
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        // Glyph paths are authored on a 24-unit grid.
        val s = size.width / 24f
        // Scaling about the origin keeps the glyph anchored top-left; at density 2 the canvas is
        // 36 px wide, so s is 1.5 and a 24-unit path fills it.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawBookGlyph() }
    }
}

@Composable
internal fun ScrapbookScissorsGlyph() {
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        // Glyph paths are authored on a 24-unit grid.
        val s = size.width / 24f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) { drawScissorsGlyph() }
    }
}

/**
 * The little-book mark, drawn in its own viewBox space (24 units) like the scissors mark: two
 * white pages outlined in ink, meeting at a spine down the middle.
 */
private fun DrawScope.drawBookGlyph() {
    val k = Color(0xFF2B1236)
    for (left in listOf(3f, 12f)) {
        drawRoundRect(Color.White, Offset(left, 5f), Size(9f, 14f), CornerRadius(1.5f, 1.5f))
        drawRoundRect(k, Offset(left, 5f), Size(9f, 14f), CornerRadius(1.5f, 1.5f), style = Stroke(width = 1.6f))
    }
    drawLine(k, Offset(12f, 5f), Offset(12f, 19f), strokeWidth = 1.6f)
}
