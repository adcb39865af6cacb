/*
 * Public wrappers delegating the zine screen's share and print icons to the paper glyph
 * composables.
 */
package com.selmelio.app.me

import androidx.compose.runtime.Composable

@Composable
public fun ZineShareGlyph() {
    PaperShareGlyph()
}

@Composable
public fun ZinePrintGlyph() {
    PaperPrintGlyph()
}
