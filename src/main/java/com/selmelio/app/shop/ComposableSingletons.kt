package com.selmelio.app.shop

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * Composable lambdas shared by the room screens.
 */
public object ComposableSingletons {
    /** The decorate screen's title, marked as a heading for accessibility. */
    public val roomDecorateTitle: @Composable () -> Unit = {
        InkText(
            stringResource(R.string.room_decorate_title),
            SelmelioType.shout(24f),
            Modifier.semantics { heading() },
        )
    }

    /** Room card content that draws nothing. */
    public val emptyRoomCardContent: @Composable BoxScope.(Dp) -> Unit = {}
}
