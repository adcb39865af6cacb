package com.selmelio.app.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Selmelio type system.
 *
 * shout is the display style, body is the readable companion and hand is
 * the handwriting style. All styles are drawn in ink.
 */
object SelmelioType {
    /** Display style in the shout family. */
    fun shout(size: Float) = TextStyle(
        fontFamily = shoutFamily,
        fontSize = size.sp,
        color = Color(0xFF2B1236),
    )

    /** Body/UI style; ExtraBold unless another weight is given. */
    fun body(size: Float, weight: FontWeight = FontWeight.ExtraBold) = TextStyle(
        fontFamily = bodyFamily,
        fontWeight = weight,
        fontSize = size.sp,
        color = Color(0xFF2B1236),
    )

    /** Bold handwriting style. */
    fun hand(size: Float) = TextStyle(
        fontFamily = handFamily,
        fontWeight = FontWeight.Bold,
        fontSize = size.sp,
        color = Color(0xFF2B1236),
    )
}
