/*
 * Receives decrypted widget updates: an opened couple or a cleared state.
 */
package com.selmelio.app.widget

import com.selmelio.core.model.CoupleState

/** Where decrypted widget updates go. */
internal interface WidgetSink {
    fun opened(couple: CoupleState)

    fun cleared()
}
