/*
 * Feeds a nested-scroll child's leftover movement into dragState as the sheet's downward offset,
 * and on fling chooses between onClose and snapBack. Both scroll hooks act only when the vertical
 * delta is more than 1.4 times the horizontal. onPostScroll adds unconsumed downward delta, and
 * onPreScroll takes upward delta back before the child scrolls. onPostFling repeats the fling
 * decision for a drag still open after the child's fling.
 */
package com.selmelio.app.me

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope

/**
 * Turns vertical-dominant scrolling of the sheet's content into its dismiss drag: downward
 * overscroll pulls the sheet, upward scroll first gives back the drag. A fling past the
 * distance or velocity threshold closes the sheet, anything less snaps it back.
 */
class DismissScrollConnection(
    private val dragState: androidx.compose.runtime.MutableFloatState,
    private val thresholdPx: Float,
    private val off: Boolean,
    private val view: android.view.View,
    private val pastState: androidx.compose.runtime.MutableState<Boolean>,
    private val velocityPx: Float,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
) : NestedScrollConnection {
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // For example, an available delta of (10, 20) qualifies because 20 > 14, so the drag grows
        // by 20.
        return if (available.y > 0f && abs(available.y) > abs(available.x) * 1.4f) {
            setDrag(thresholdPx, off, view, dragState, pastState, dragState.floatValue + available.y)
            // All of y is reported consumed, so no downward delta passes on.
            Offset(0f, available.y)
        } else {
            Offset.Zero
        }
    }

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (dragState.floatValue > 0f && available.y < 0f &&
            abs(available.y) > abs(available.x) * 1.4f
        ) {
            // With a drag of 15 and an upward scroll of 40, this consumes 15, the drag reaches 0,
            // and the child scrolls the remaining 25.
            val consumed = min(dragState.floatValue, -available.y)
            setDrag(thresholdPx, off, view, dragState, pastState, dragState.floatValue - consumed)
            return Offset(0f, -consumed)
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (dragState.floatValue <= 0f) return Velocity.Zero
        // Either a drag past thresholdPx or a downward velocity above velocityPx closes the sheet.
        if (dragState.floatValue > thresholdPx || available.y > velocityPx) {
            onClose()
        } else {
            snapBack(off, scope, thresholdPx, view, dragState, pastState)
        }
        // Consumes the whole velocity, so the child does not fling while the sheet is dragged.
        return available
    }

    override suspend fun onPostFling(
        consumed: Velocity,
        available: Velocity,
    ): Velocity {
        if (dragState.floatValue > 0f) {
            if (dragState.floatValue > thresholdPx || available.y > velocityPx) {
                onClose()
            } else {
                snapBack(off, scope, thresholdPx, view, dragState, pastState)
            }
        }
        return Velocity.Zero
    }
}
