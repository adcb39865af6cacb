/*
 * Covers the area with a faint white dot grid on an 18 dp pitch, purely as decoration with
 * semantics cleared.
 */
package com.selmelio.app.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

@Composable
fun Dots(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.fillMaxSize().clearAndSetSemantics { }) {
        val step = 18.dp.toPx()
        val r = 1.6.dp.toPx()
        val color = Color.White.copy(alpha = 0.22f)
        var y = 0f
        // Rows start at the edge and stop before the far side; at density 2 (36 px step), a 100 px
        // height gets rows at 0, 36 and 72.
        while (y < size.height) {
            var x = 0f
            while (x < size.width) {
                drawCircle(color = color, radius = r, center = Offset(x, y))
                x += step
            }
            y += step
        }
    }
}
