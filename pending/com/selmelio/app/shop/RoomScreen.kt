/*
 * Composable helpers that turn room texts and item ids into display strings for the current
 * context, and report whether the user's font scale counts as large.
 */
package com.selmelio.app.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

private val ink = Color(0xFF2B1236)

/** Resolves a room text against the current context, remembered per text and context. */
@Composable
fun roomString(t: RoomText): String {
    val c = LocalContext.current
    // If either key changes, the cached string is dropped and resolve runs again; otherwise
    // recompositions reuse the string without resolving it.
    return remember(t, c) { t.resolve(c) }
}

/** The spoken name of a room item, with its first letter capitalised. */
@Composable
fun spoken(id: String): String = roomString(RoomNames.name(id)).replaceFirstChar { it.uppercase() }

/** True when the user's font scale is at least 1.3. */
@Composable
fun largeText(): Boolean = LocalDensity.current.fontScale >= 1.3f
