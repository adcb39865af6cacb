/*
 * Private helpers that store a Vibe or a note string in Compose mutable state and read a Float
 * from read-only state.
 */
package com.selmelio.app.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selmelio.core.model.Vibe

/**
 * Assigning value lets Compose recompose the composables that read this state, so they show the
 * new Vibe.
 */
private fun MoodPickerSheet_setVibe(state: MutableState<Vibe>, vibe: Vibe) {
    state.value = vibe
}

private fun MoodPickerSheet_setNote(state: MutableState<String>, s: String) {
    state.value = s
}

private fun MoodTile_readFloat(state: State<Float>): Float {
    return state.value
}
