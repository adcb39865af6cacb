/*
 * Summarises one merged run of chat items. Identity, sender and every flag come only from the
 * run's first item, while glow and kinds are totalled over all items. ChatRows builds groups only
 * from non-empty runs, which matters because `first` throws on an empty list.
 */
package com.selmelio.app.chat

import com.selmelio.core.model.GestureKind

/** A run of consecutive gestures from one sender inside one day. */
internal data class ChatGroup(val items: List<ChatItem>) {
    val first: ChatItem get() = items.first()
    val id: String get() = first.event.id
    val isMine: Boolean get() = first.isMine
    val isNote: Boolean get() = first.event.kind == GestureKind.NOTE
    val isTreat: Boolean get() = first.event.itemId != null
    val isHug: Boolean get() = first.event.isHug
    /** Sum of the glow deltas of every gesture in this run. */
    val glow: Double get() = items.sumOf { it.event.glowDelta }

    /** The kinds present in this run, counted, in first-seen order. */
    val kinds: List<Pair<GestureKind, Int>>
        get() = items.mapNotNull { it.event.kind }
            .groupingBy { it }.eachCount()
            .map { it.key to it.value }
}
