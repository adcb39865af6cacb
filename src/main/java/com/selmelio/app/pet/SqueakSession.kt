/*
 * Holds shared squeak screen state: a plain owner number and an observable target that triggers
 * recomposition.
 */
package com.selmelio.app.pet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SqueakSession {
    /**
     * A plain Int, so changing it does not trigger recomposition.
     */
    var owner = 0

    // Whose take is under test; while set, leaving the screen cancels the recording.
    var target by mutableStateOf<Int?>(null)
}
