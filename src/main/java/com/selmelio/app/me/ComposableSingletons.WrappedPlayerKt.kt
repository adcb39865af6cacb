/*
 * Public wrappers delegating the wrapped player's close and share icons to shared glyph
 * composables.
 */
package com.selmelio.app.me

import androidx.compose.runtime.Composable

@Composable
public fun WrappedPlayerCloseGlyph() {
    CloseGlyph()
}

@Composable
public fun WrappedPlayerShareGlyph() {
    ShareGlyph()
}
