/*
 * Exposes MoodStore.clear as a suspending function value returning its boolean result.
 */
package com.selmelio.app

import com.selmelio.app.daily.MoodStore

internal class ClearMoodRef(private val target: MoodStore) : suspend () -> Boolean by target::clear
