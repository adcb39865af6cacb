package com.selmelio.app.daily

import com.selmelio.core.model.Doodle

// Callbacks for the turn card; all default to no-ops.
class TurnCardActions(
    val onRefresh: () -> Unit = {},
    val onTakeWord: (String) -> Unit = {},
    val onTakeDoodle: (Doodle, (Boolean) -> Unit) -> Unit = { _, _ -> },
    val onFinishDare: () -> Unit = {},
    val onDismissNotice: () -> Unit = {},
    val announcedLocked: MutableSet<String>? = null,
)
