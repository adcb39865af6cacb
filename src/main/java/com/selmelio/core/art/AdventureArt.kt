/*
 * Draws adventure art by pairing a view box from Adventures with a layer list and passing both to
 * drawGameArt; souvenirs and the bundle share one view box, postcards another.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.model.Adventures

/** Draw souvenir [id] into the souvenir view box. */
fun DrawScope.drawSouvenir(id: Int) {
    drawGameArt(
        Adventures.SOUVENIR_VIEW_BOX,
        Adventures.souvenirLayers(id),
    )
}

/** Draw the adventure bundle into the souvenir view box. */
fun DrawScope.drawAdventureBundle() = drawGameArt(
    Adventures.SOUVENIR_VIEW_BOX,
    Adventures.bundle,
)

/** Draw the postcard for place [id]; draws nothing if the place has no layers. */
fun DrawScope.drawPostcard(id: Int) {
    // A place without layers yields null, and the early return then draws nothing.
    val layers = Adventures.placeLayers(id) ?: return
    drawGameArt(
        Adventures.PLACE_VIEW_BOX,
        layers,
    )
}
