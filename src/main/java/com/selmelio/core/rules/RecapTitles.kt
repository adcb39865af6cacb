/*
 * Maps each gesture kind to a group title for recaps. Because the `when` is exhaustive, adding a
 * kind will not compile until it gets a title.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GestureKind

object RecapTitles {
    fun text(kind: GestureKind): String = when (kind) {
        GestureKind.POKE -> "the poke goblins"
        GestureKind.SMOOCH -> "the smooch bandits"
        GestureKind.FLOWERS -> "the flower thieves"
        GestureKind.PAT -> "the head-pat club"
        GestureKind.SQUEEZE -> "the squeeze machines"
        GestureKind.MORNING -> "the sunshine crew"
        GestureKind.NOTE -> "the love-note nerds"
        GestureKind.BALLOON -> "the balloon gang"
        GestureKind.WAVE -> "the hiii squad"
        GestureKind.NIGHT -> "the sleepy smoochers"
        // HIGHFIVE yields an empty title, unlike every other kind.
        GestureKind.HIGHFIVE -> ""
    }
}
