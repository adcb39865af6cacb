/*
 * Holds a reusable composable that shows the microphone-off string in the hand style at size 20,
 * using the modifier the caller passes in.
 */
package com.selmelio.app.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.InkText

@Suppress("unused") internal object ComposableSingletonsChatComposerKt {
    val `lambda-120786950`: @Composable (m: Modifier) -> Unit = { m: Modifier -> InkText(text = stringResource(id = R.string.chat_mic_off), style = SelmelioType.hand(size = 20f), modifier = m) }
}
