package com.selmelio.app.chat

import com.selmelio.core.model.GestureEvent

/** One gesture in the conversation, and whether the current user sent it. */
internal data class ChatItem(val event: GestureEvent, val isMine: Boolean)
