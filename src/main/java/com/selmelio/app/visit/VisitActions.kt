package com.selmelio.app.visit

import com.selmelio.app.home.StickerPetActions
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot

/**
 * Callbacks for what the user does on the visit card and the thumb pad.
 *
 * Every callback defaults to a no-op.
 */
class VisitActions(
    val onArm: (GestureKind) -> Unit = {},
    val onDisarm: () -> Unit = {},
    val onSend: (GestureKind) -> Unit = {},
    val onAimedTap: (Spot) -> Unit = {},
    val onNoteChange: (String) -> Unit = {},
    val onSendNote: () -> Unit = {},
    val onDismiss: () -> Unit = {},
    val onHold: (Boolean) -> Unit = {},
    val onTouch: (x: Double, y: Double, partner: Boolean) -> Unit = { _, _, _ -> },
    val onLift: () -> Unit = {},
    val stickers: StickerPetActions = StickerPetActions(),
)
