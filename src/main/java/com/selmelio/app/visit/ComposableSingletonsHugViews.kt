package com.selmelio.app.visit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

// Centered hand-lettered line; changes are announced politely by accessibility services.
internal val HugText: @Composable (String) -> Unit = { text ->
    InkText(
        text,
        style = SelmelioType.hand(22.0f).copy(textAlign = TextAlign.Center),
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
    )
}
