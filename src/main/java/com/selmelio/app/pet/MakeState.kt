/*
 * One immutable snapshot of the pet-making screen that MakePetViewModel replaces whole: the design
 * being made, its recorded squeaks and the flags the screen shows.
 */
package com.selmelio.app.pet

import com.selmelio.app.signin.Message
import com.selmelio.core.model.PetDesign

/**
 * State of the make-a-pet screen. [tooBigId] names the squeak that was too big to send, and
 * [wrapped] is set once a drafted design has been wrapped.
 */
data class MakeState(
    val design: PetDesign = PetDesign(),
    val squeaks: List<Squeak> = emptyList(),
    val busy: Boolean = false,
    val error: Message? = null,
    val micDenied: Boolean = false,
    val squeakHint: Message? = null,
    val tooBigId: Long? = null,
    val wrapped: Boolean = false,
) {
    // Short form: never the design's words or the clips.
    override fun toString() = "MakeState(squeaks=${squeaks.size}, busy=$busy, wrapped=$wrapped)"
}
