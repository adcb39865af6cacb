/*
 * Shows a shelf sheet. ShelfSheet picks the title, using the partner's name when readOnly, and
 * passes store, couple and readOnly to ShelfBody inside a PaperSheet. ShelfPet paints a still pet
 * preview, and dashed builds a modifier that draws a dashed rounded border behind content.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PaperSheet
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetDesign

@Composable
fun ShelfSheet(store: ShelfStore, couple: CoupleState, readOnly: Boolean, onClose: () -> Unit) {
    // A read-only shelf belongs to the partner, so its title names them.
    val title = if (readOnly) stringResource(R.string.shelf_title_partner, couple.partner.name)
    else stringResource(R.string.shelf_title)
    PaperSheet(title, onClose, null, {}) { ShelfBody(store, couple, readOnly) }
}

/**
 * Mood defaults to HAPPY, so callers pass it only to show another expression, while hue and ears
 * always come from the design.
 */
@Composable
private fun ShelfPet(
    design: PetDesign,
    gear: Gear,
    finish: Finish?,
    size: Dp,
    modifier: Modifier = Modifier,
    mood: Mood = Mood.HAPPY,
) {
    // Purely decorative preview: hidden from accessibility services.
    Canvas(modifier.size(size).clearAndSetSemantics {}) {
        drawPet(PetLook(design.hue, design.ears, mood, gear, finish = finish), 0.0)
    }
}

private fun dashed(corner: Dp, color: Color): Modifier = Modifier.drawBehind {
    // The stroke is centred on its path, so the rectangle is inset by half a stroke to stay inside
    // the bounds; at density 2 the stroke is 5px, topLeft is (2.5, 2.5) and each side shrinks by
    // 5px.
    val stroke = 2.5f.dp.toPx()
    // Dashes and gaps are both 5dp long.
    drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(corner.toPx()),
        style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx())),
        ),
    )
}
