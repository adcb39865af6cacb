/*
 * Three lazy-list item bodies that each draw a SectionHeader, resolving the string resource during
 * composition so the header text follows the current locale and configuration.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R

/** Composable lambdas lifted out of [LetterViews] so the section headers stay
 *  singletons instead of re-creating their lambda on every recomposition. */
internal object ComposableSingletonsLetterViews {

    /**
     * Header over letters for the viewer.
     */
    val `lambda-1`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader(stringResource(R.string.letters_for_you)) }

    /**
     * Header over letters the viewer has sealed.
     */
    val `lambda-2`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader(stringResource(R.string.letters_sealed_by_you)) }

    /**
     * Header over letters already opened.
     */
    val `lambda-3`: @Composable (LazyItemScope.() -> Unit) = { SectionHeader(stringResource(R.string.letters_opened)) }

}
