/*
 * Satisfies WidgetSink with handlers that return Unit and touch no state.
 */
package com.selmelio.app.widget

import com.selmelio.core.model.CoupleState

/**
 * A [WidgetSink] that puts nothing on a home screen: every call is ignored.
 */
object NoWidgets : WidgetSink {
    override fun opened(couple: CoupleState) = Unit

    override fun cleared() = Unit
}
