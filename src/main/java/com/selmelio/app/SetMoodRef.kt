/*
 * Exposes MoodStore.set as a suspending function taking a vibe and nullable string.
 */
package com.selmelio.app

import com.selmelio.app.daily.MoodStore
import com.selmelio.core.model.Vibe

internal class SetMoodRef(private val target: MoodStore) : suspend (Vibe, String) -> Boolean by target::set
