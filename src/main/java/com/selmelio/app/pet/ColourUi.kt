package com.selmelio.app.pet

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Hue

/**
 * The colour sheet's state and callbacks, carried as one object.
 *
 * The defaults make every callback a no-op.
 */
class ColourUi(
    val state: PetColourState = PetColourState(),
    val onOpen: (CoupleState) -> Unit = {},
    val onClose: () -> Unit = {},
    val onPick: (Hue) -> Unit = {},
    val onSave: () -> Unit = {},
    val onDismiss: () -> Unit = {},
)
