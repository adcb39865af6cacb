/*
 * Draws a small decorative jar picture. With no ideas it shows one dashed, tilted outline slip;
 * otherwise it shows one coloured sticker slip per Plan, each carrying its idea's emoji. Each
 * slip's position, tilt and fill come from three parallel tables read at the slip's index, so the
 * slip at index i uses entry i of each table.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Plan

// --- Jar slips: tilted sticker slips inside the jar, one per idea. ---

private val SLIP_TILTS = listOf(-7f, 6f, -3f, 9f, -11f)
/**
 * Each pair is dx to dy in dp. The shift is applied from the slip's centred spot in the 100 by 78
 * box, so index 1 lands 46dp right and 18dp down.
 */
private val SLIP_OFFSETS = listOf(14 to 40, 46 to 18, 74 to 44, 30 to 0, 58 to 26)
/**
 * Each entry is turned into a colour through Color(...) as a packed ARGB value.
 */
private val SLIP_FILLS = listOf(
    Paper, 0xFFFFE694L, 0xFFE3EFFBL, Paper, 0xFFE9F5E8L,
)

/**
 * The practice flag only matters for the empty jar, where it hides the plus mark.
 */
@Composable
private fun Slips(ideas: List<Plan>, practice: Boolean = false) {
    Box(
        modifier = Modifier
            .size(width = 100.dp, height = 78.dp)
            // decorative, hidden from accessibility services
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        if (ideas.isEmpty()) {
            // Empty jar: a single dashed slip, with a "+" unless in practice mode.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .rotate(-6f)
                    .drawBehind {
                        val line = 2.5.dp
                        // The stroke straddles the path, so the rectangle is inset by half the
                        // line width to keep it from being clipped. At 2.5dp that is a 1.25dp
                        // inset and a 45.5dp square inside the 48dp box, dashed 5dp on and 4dp
                        // off.
                        drawRoundRect(
                            color = Ink.copy(alpha = 0.45f),
                            topLeft = Offset(line.toPx() / 2, line.toPx() / 2),
                            size = Size(
                                size.width - line.toPx(),
                                size.height - line.toPx(),
                            ),
                            cornerRadius = CornerRadius(12.dp.toPx()),
                            style = Stroke(
                                width = line.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                                ),
                            ),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (!practice) {
                    Canvas(modifier = Modifier.size(20.dp)) {
                        val cx = size.width / 2
                        val cy = size.height / 2
                        val t = 3.dp.toPx()
                        val color = Ink.copy(alpha = 0.5f)
                        // Horizontal arm, 6dp to each side of the centre of the 20dp canvas. Round
                        // caps extend each end by half of the 3dp thickness.
                        drawLine(color, androidx.compose.ui.geometry.Offset(cx - 6.dp.toPx(), cy), androidx.compose.ui.geometry.Offset(cx + 6.dp.toPx(), cy), t, cap = androidx.compose.ui.graphics.StrokeCap.Round)
                        // Vertical arm, the same length, crossing the first at the centre.
                        drawLine(color, androidx.compose.ui.geometry.Offset(cx, cy - 6.dp.toPx()), androidx.compose.ui.geometry.Offset(cx, cy + 6.dp.toPx()), t, cap = androidx.compose.ui.graphics.StrokeCap.Round)
                    }
                }
            }
        } else {
            ideas.forEachIndexed { index, plan ->
                val (dx, dy) = SLIP_OFFSETS[index]
                // The offset comes before the rotate, so each slip is first moved and then turned
                // about its own centre, and the sticker styling is drawn already tilted.
                Box(
                    modifier = Modifier
                        .offset(dx.dp, dy.dp)
                        .rotate(SLIP_TILTS[index])
                        .size(48.dp)
                        .sticker(
                            fill = Color(SLIP_FILLS[index]),
                            corner = 10.dp,
                            shadow = 3.dp,
                            border = 2.5.dp,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Falls back to the bulb when the plan has no idea or the idea has no emoji.
                    InkText(plan.idea?.emoji ?: "💡", SelmelioType.body(24f))
                }
            }
        }
    }
}
