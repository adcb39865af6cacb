/*
 * Wraps a model as a plain no-argument function that calls its retry.
 */
package com.selmelio.app.share

/**
 * The retry a preview failure offers: asks [model] to build the card again.
 */
internal class CardPreviewRetry(
    private val model: CardSheetModel,
) : () -> Unit {
    override fun invoke() = model.retry()
}
