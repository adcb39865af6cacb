package com.selmelio.app.pet

import com.selmelio.app.signin.Message
import com.selmelio.core.model.Hue

/**
 * everything the colour sheet needs, in one value.
 *
 * [petId] is the pet THIS sheet is colouring, pinned at open: a save is
 * refused if their pet no longer has this id.
 */
data class PetColourState(
    val open: Boolean = false,
    val petId: String? = null,
    val hue: Hue = Hue.PINK,
    val original: Hue = Hue.PINK,
    val busy: Boolean = false,
    val message: Message? = null,
    /** true once the new colour is saved. */
    val saved: Boolean = false,
)
