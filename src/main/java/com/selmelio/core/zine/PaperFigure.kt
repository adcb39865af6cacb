/*
 * Describes what a paper figure is drawn as: a grown pet carried by its full look, or an egg
 * carried only by its hue.
 */
package com.selmelio.core.zine

import com.selmelio.core.art.PetLook
import com.selmelio.core.model.Hue

/** What an entire figure is drawn as: a grown pet by its look, an egg by its hue. */
sealed interface PaperFigure {
    data class Pet(val look: PetLook) : PaperFigure
    data class Egg(val hue: Hue) : PaperFigure

    companion object
}
