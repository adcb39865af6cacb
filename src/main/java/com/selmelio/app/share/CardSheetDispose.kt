/*
 * Runs when the sheet leaves composition and tears its model down, unless the activity is only
 * being recreated.
 */
package com.selmelio.app.share

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * What leaving the composition does to the sheet. Nothing happens during a configuration change;
 * otherwise the model is disposed and the slot is freed, but only if it still holds [holder].
 */
internal class CardSheetDispose(
    private val context: Context,
    private val model: CardSheetModel,
    private val store: CardSheetStore,
    private val slot: String,
    private val holder: CardSheetHolder,
) : DisposableEffectResult {
    override fun dispose() {
        val activity = context as? Activity
        if (activity != null && activity.isChangingConfigurations) return
        model.dispose()
        // Identity check: if a newer holder has already taken this slot, it stays, and only this
        // holder's own entry is removed.
        if (store.open[slot] === holder) store.open.remove(slot)
    }
}
