/*
 * Supplies the jar's drawing data and helpers: slip palettes, tilts and offsets, shake keyframes,
 * a plan picker that avoids repeating the last pick, and an outline path that scales to any
 * rectangle.
 */
package com.selmelio.app.daily

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import com.selmelio.core.model.Plan
import kotlin.random.Random

private val SLIP_COLORS = listOf(
    0xFFFF5FA2L,
    0xFFFFD23FL,
    0xFF3DDC97L,
    0xFFDFF0FFL,
    0xFFFFE4CFL,
    0xFFC8D2FFL,
)
private val SLIP_TILTS = listOf(-10f, 7f, -3f)
private val SLIP_OFFSETS = listOf(-26 to 2, 26 to -6, 0 to 12)
private val SLIP_FILLS = listOf(0xFFFFFBEAL, 0xFFFFD9E6L, 0xFFC9F5DFL)

/** Wiggle cadence (angle + jiggle offset) while the jar shakes. */
internal val SHAKE_ANGLES = listOf(10f, -10f, 8f, -8f, 4f, 0f)
/**
 * Matches SHAKE_ANGLES step for step, and both end at 0 so the jar comes to rest upright.
 */
internal val SHAKE_X = listOf(6f, -6f, 5f, -5f, 2f, 0f)

private val Ink = Color(0xFF2B1236)

/**
 * Replaces only the alpha of the style's color and keeps every other field.
 */
private fun TextStyle.fade(alpha: Float): TextStyle =
    copy(color = color.copy(alpha = alpha))

/**
 * Excludes the last pick, then falls back to the full list when nothing is left. For example, [A]
 * with lastId A still returns A, and an empty list returns null.
 */
fun pickIdea(todo: List<Plan>, lastId: String?, random: Random = Random.Default): Plan? =
    todo.filter { it.id != lastId }.randomOrNull(random) ?: todo.randomOrNull(random)

// Jar outline: narrow neck at the top, curved shoulders, rounded bottom corners.
private fun jarBody(r: Rect): Path {
    // For a 100×200 rect: neck inset 12, shoulder depth 44, corner radius 20.
    val neck = (r.right - r.left) * 0.12f
    val shoulder = (r.bottom - r.top) * 0.22f
    val corner = (r.right - r.left) * 0.2f
    return Path().apply {
        moveTo(r.left + neck, r.top)
        lineTo(r.right - neck, r.top)
        quadraticTo(r.right - neck * 0.2f, r.top + (r.bottom - r.top) * 0.06f, r.right, r.top + shoulder)
        lineTo(r.right, r.bottom - corner)
        quadraticTo(r.right, r.bottom, r.right - corner, r.bottom)
        lineTo(r.left + corner, r.bottom)
        quadraticTo(r.left, r.bottom, r.left, r.bottom - corner)
        lineTo(r.left, r.top + shoulder)
        quadraticTo(r.left + neck * 0.2f, r.top + (r.bottom - r.top) * 0.06f, r.left + neck, r.top)
        close()
    }
}
