/*
 * Asks the requester for focus and discards any exception thrown.
 */
package com.selmelio.app.home

import androidx.compose.ui.focus.FocusRequester

private fun requestFocusQuietly(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
