package com.selmelio.app.push

import com.selmelio.app.home.Tab
import com.selmelio.core.art.PetLook

/**
 * A push already mapped to copy + art, not yet touched by an Android type.
 *
 * @param publicText the payload's placeholder text, shown in place of the content
 * @param pet        the creature drawn with the notice, if any
 * @param petName    the creature's name, set only when [pet] is
 * @param bestie     whether the push is shown as a bestie push
 */
data class PushNotice(
    val title: String?,
    val text: String,
    val channel: PushChannel,
    val tag: String,
    val group: String?,
    val silent: Boolean,
    val tab: Tab,
    val publicText: String = "",
    val pet: PetLook? = null,
    val petName: String? = null,
    val conversationId: String? = null,
    val bondId: String? = null,
    val eventId: String? = null,
    val bestie: Boolean = false,
    val reply: ReplyTarget? = null,
)
