/*
 * Draws a tappable yellow pill with a bold label, followed by a 48dp close button. Both boxes are
 * emitted without a wrapping layout, so the caller's layout scope decides how they sit. In a plain
 * Box they would overlap.
 */
package com.selmelio.app.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * Shared ink colour for the pill's border, private to this file.
 */
private val Ink = Color(0xFF2B1236)

@Composable
fun DeniedRowContent(
    onClick: () -> Unit,
    onClose: () -> Unit,
    label: String,
    description: String,
) {
  // Clip comes before background and clickable, so the click ripple stays inside the rounded
  // shape. The minimum height of 48dp keeps the tap target usable with short labels.
  Box(
      modifier =
          Modifier.heightIn(min = 48.dp)
              .clip(RoundedCornerShape(16.dp))
              .background(Color(0xFFFFD23F), RoundedCornerShape(16.dp))
              .border(3.dp, Ink, RoundedCornerShape(16.dp))
              .clickable(onClick = onClick, role = Role.Button)
              .padding(horizontal = 14.dp, vertical = 4.dp),
      contentAlignment = Alignment.Center,
  ) {
    InkText(label, SelmelioType.body(fontSize = 14f, weight = FontWeight.W900))
  }
  // The 48dp size gives a full-size tap area even though the icon is only 12dp.
  Box(
      modifier =
          Modifier.size(48.dp).clickable(onClick = onClose, role = Role.Button).semantics {
            contentDescription = description
          },
      contentAlignment = Alignment.Center,
  ) {
    // The description is null because the parent's semantics already supplies one, which avoids a
    // duplicate announcement.
    Image(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
        modifier = Modifier.size(12.dp),
    )
  }
}
