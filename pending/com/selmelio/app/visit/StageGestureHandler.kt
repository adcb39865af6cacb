/*
 * Handles each pointer gesture in one of two modes chosen by aim. With aim set, it mirrors the
 * pointer into touching and cursor and reports an aimed tap where the pointer is released, if that
 * is inside the bounds. Without aim, it gives haptic feedback on touch down, plays a squish unless
 * off is set, and opens the sticker menu on a long press.
 */
package com.selmelio.app.visit

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.selmelio.app.home.StickerPetActions
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StageGestureHandler(
    private val aim: GestureKind?,
    private val view: View,
    private val off: Boolean,
    private val coroutineScope: CoroutineScope,
    private val latestStickers: State<StickerPetActions>,
    private val actions: VisitActions,
    private val squish: Animatable<Float, AnimationVector1D>,
    private val touching: MutableState<Boolean>,
    private val cursor: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture runs the block again for every new gesture, so the local state below is
     * reset on each touch.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()

            if (aim != null) {
                // touching stays true for the whole drag and is cleared only after the loop ends,
                // whatever ended it.
                touching.value = true
                cursor.value = down.position
                var inside = true
                var pos = down.position
                // Follow the pointer until release; only a release within bounds counts as an aimed tap.
                while (true) {
                    val ev = awaitPointerEvent()
                    // An event with no changes ends tracking, keeping inside and pos from the
                    // previous event.
                    val change = ev.changes.firstOrNull() ?: break
                    pos = change.position
                    // Bounds are inclusive: in a 200 by 100 area, a release at (210, 50) fails the
                    // x check, so no tap is sent.
                    inside = pos.x in 0f..size.width.toFloat() && pos.y in 0f..size.height.toFloat()
                    cursor.value = pos
                    // Consuming each change keeps other pointer handlers from acting on this drag.
                    change.consume()
                    if (!change.pressed) break
                }
                touching.value = false
                if (inside) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    actions.onAimedTap(Spot.fromTap(pos.x, pos.y, size.width, size.height))
                }
            } else {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                if (!off) {
                    coroutineScope.launch {
                        // A 90 ms dip to 0.94, then a bouncy spring back to 1, launched so it runs
                        // alongside the long-press wait.
                        squish.animateTo(0.94f, tween(90))
                        squish.animateTo(1f, spring(dampingRatio = 0.4f))
                    }
                }
                // Returns null if the pointer lifts or the gesture is cancelled before the
                // long-press timeout, so the menu is not opened.
                val longPress = awaitLongPressOrCancellation(down.id)
                if (longPress != null) {
                    longPress.consume()
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    // Reading value here uses the actions current at long-press time, not those
                    // present when the handler was built.
                    latestStickers.value.onMenu()
                }
            }
        }
    }
}
