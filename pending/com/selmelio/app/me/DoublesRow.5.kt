/*
 * Draws a pill-shaped label: a rounded box filled with the caller's colour and a fixed dark
 * outline, with extra-bold text inside.
 */
package com.selmelio.app.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * The caller's modifier comes first, so its size or offset applies outside the pill.
 * RoundedCornerShape(50) is 50 percent of the smaller side, which gives fully round ends. The
 * padding comes after the background and border, so it spaces the text inside the outline.
 */
@Composable
private fun Band(text: String, fill: Color, size: Float, modifier: Modifier = Modifier) = Box(
    modifier
        .background(fill, RoundedCornerShape(50))
        .border(2.5.dp, Color(0xFF2B1236), RoundedCornerShape(50))
        .padding(horizontal = 8.dp, vertical = 3.dp),
    contentAlignment = Alignment.TopStart,
) { 
    // The size and ExtraBold weight go to SelmelioType.body, and the returned style is copied so
    // that only its alignment changes.
    InkText(
        text,
        style = SelmelioType.body(size, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center),
    )
}
