package com.selmelio.app.pet

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind

/**
 * The talk editor's state together with its callbacks.
 */
class TalkUi(
    val state: TalkEditorState = TalkEditorState(),
    val onOpen: (CoupleState) -> Unit = {},
    val onClose: () -> Unit = {},
    val onPick: (GestureKind) -> Unit = {},
    val onLine: (index: Int, text: String) -> Unit = { _, _ -> },
    val onSave: () -> Unit = {},
    val onDismiss: () -> Unit = {},
    val anyTimeActions: SqueakActions = SqueakActions(),
    val gestureActions: SqueakActions = SqueakActions(),
)
