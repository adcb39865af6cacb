/*
 * Chooses a paper figure from a pet's phase and passes each figure, with its matching paper shape,
 * into the layout.
 */
package com.selmelio.core.zine

import com.selmelio.core.art.look
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.PetState

/** A hatched pet becomes its look in the paper's mood; anything else stays an egg in its design's hue. */
fun PaperFigure.Companion.of(pet: PetState, mood: PaperMood): PaperFigure =
    if (pet.phase == PetPhase.HATCHED) PaperFigure.Pet(pet.look(mood.mood))
    else PaperFigure.Egg(pet.design.hue)

/** Lays out the given pets, each paired with the paper shape of its figure. */
fun PapercraftLayout.Companion.forPets(pets: List<PetState>, mood: PaperMood, region: String?): PapercraftLayout =
    make(
        pets.map { state ->
            val figure = PaperFigure.of(state, mood)
            // Any egg uses PaperShape.EGG whatever its hue, while a pet's shape depends on its
            // look and the mood.
            figure to if (figure is PaperFigure.Pet) PaperShape.of(figure.look, mood) else PaperShape.EGG
        },
        mood,
        region,
    )
