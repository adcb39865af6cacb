/*
 * Plays a context-click haptic pulse on a view, ignoring the boolean result.
 */
package com.selmelio.app.game

import android.view.HapticFeedbackConstants
import android.view.View

private suspend fun hapticPulse(view: View) {
  view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
}
