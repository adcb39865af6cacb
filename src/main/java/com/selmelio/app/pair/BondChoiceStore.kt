/*
 * Maps each user id to at most one chosen bond id, read with chosen and set with choose.
 */
package com.selmelio.app.pair

/**
 * Which of a user's bonds they are looking at, one at a time. A person with
 * more than one bond needs some way to say which bond is on screen.
 */
interface BondChoiceStore {
    fun chosen(userId: String): String?
    fun choose(userId: String, bondId: String?)

    /** Forget every choice. */
    fun clear()
}
