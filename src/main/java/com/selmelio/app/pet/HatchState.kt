package com.selmelio.app.pet

import com.selmelio.app.signin.Message
import com.selmelio.core.model.PetState

/**
 * The egg-hatching screen as plain data: the cocoon wobble, the crack sequence,
 * the hatch call in flight, and any message to show.
 */
data class HatchState(
    /** The cocoon wobble: true until the first tap. */
    val wrapped: Boolean = true,
    /** How many taps have landed, 0 (whole egg) to 3 (fully cracked). */
    val cracks: Int = 0,
    /** The last tap has hatched the pet; the owl is being revealed. */
    val revealed: Boolean = false,
    /** The hatched pet as the server returned it. Null until revealed. */
    val pet: PetState? = null,
    /** The hatch call is in flight. */
    val busy: Boolean = false,
    /**
     * A translatable message: a literal for API-built errors, a resource for
     * client-known ones. Null when there is nothing to say.
     */
    val message: Message? = null,
)
