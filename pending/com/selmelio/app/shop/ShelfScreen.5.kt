/*
 * Draws a section label in the shared ink colour and black-weight body type, marked as a heading
 * so accessibility services treat it as one.
 */
package com.selmelio.app.shop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

private val ink = Color(0xFF2B1236)

@Composable
private fun SectionLabel(text: String) {
    // copy replaces only the colour and keeps the rest of the body style as it is.
    InkText(
        text,
        SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
        Modifier.semantics { heading() },
    )
}
