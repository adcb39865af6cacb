/*
 * Triggers a context-click haptic on the view passed in.
 */
package com.selmelio.app.game

import android.view.HapticFeedbackConstants
import android.view.View

private suspend fun snackHapticTap(view: View) {
    view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
}
