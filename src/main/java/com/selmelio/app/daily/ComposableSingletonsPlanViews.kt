/*
 * Two lazy-list item bodies for the plan list: a faded label and a spacer sized to the system
 * navigation bar. Both are object properties, so each lambda instance is built once and reused by
 * every list that places them.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/** Composable lambdas lifted out of [PlanViews] so the list footers stay
 *  singletons instead of re-creating their lambda on every recomposition. */
internal object ComposableSingletonsPlanViews {

    /**
     * Full-width label with 10dp of space above it, in 15sp Black-weight body type faded to 0.6.
     */
    val `lambda-1`: @Composable (LazyItemScope.() -> Unit) = { 
        InkText(stringResource(R.string.plans_passed), SelmelioType.body(15f, FontWeight.Black).fade(0.6f), Modifier.fillMaxWidth().padding(top = 10.dp)) 
    }

    /**
     * An empty Box whose only effect is navigationBarsPadding, so the list's last real item can
     * scroll clear of the system navigation bar.
     */
    val `lambda-2`: @Composable (LazyItemScope.() -> Unit) = { Box(Modifier.navigationBarsPadding()) }

}
