/*
 * A single lazy-list item body that shows a centred 24dp spinner across the full width. It gives
 * the spinner an accessible description, so the loading state is announced and not only drawn.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner

/** Composable lambdas lifted out of [QuestionViews] so the loading state stays
 *  a singleton instead of re-creating its lambda on every recomposition. */
internal object ComposableSingletonsQuestionViews {

    /**
     * The string is read before the semantics block because stringResource is composable and the
     * semantics lambda is not. The spinner draws no text, so contentDescription is what a screen
     * reader announces here.
     */
    val `lambda-1`: @Composable (LazyItemScope.() -> Unit) = {
        val loading = stringResource(R.string.loading)
        Box(
            Modifier.fillMaxWidth().semantics { contentDescription = loading },
            contentAlignment = Alignment.Center,
        ) { InkSpinner(24.dp) }
    }

}
