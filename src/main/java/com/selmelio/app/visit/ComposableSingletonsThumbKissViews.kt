package com.selmelio.app.visit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign

import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

// Centered hand-lettered line, hidden from accessibility services.
internal val ThumbKissText: @Composable (String) -> Unit = { text ->
    InkText(
        text,
        style = SelmelioType.hand(22.0f).copy(textAlign = TextAlign.Center),
        modifier = Modifier.fillMaxWidth().clearAndSetSemantics { },
    )
}
