/*
 * Exposes MoodStore.dismissMessage as a no-argument function value for callbacks.
 */
package com.selmelio.app

import com.selmelio.app.daily.MoodStore

internal class DismissMoodMessageAction(private val target: MoodStore) : () -> Unit by target::dismissMessage
