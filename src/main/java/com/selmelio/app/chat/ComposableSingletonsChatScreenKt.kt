/*
 * Holds a reusable composable for the older-messages loading row: a 28 dp spinner, then the
 * loading string in the hand style at size 20, padded 10 dp on top.
 */
package com.selmelio.app.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText

@Suppress("unused") internal object ComposableSingletonsChatScreenKt {
    /**
     * Both children are emitted into the caller's layout scope, so the enclosing container decides
     * how they are arranged.
     */
    val `lambda-1095009329`: @Composable () -> Unit = { InkSpinner(size = 28.dp); InkText(text = stringResource(id = R.string.chat_older_loading), style = SelmelioType.hand(size = 20f), modifier = Modifier.padding(top = 10.dp).semantics { contentDescription = "" }) }
}
