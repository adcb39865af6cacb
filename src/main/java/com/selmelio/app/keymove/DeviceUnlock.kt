package com.selmelio.app.keymove

/** Unlocks the device and reports a [KeyMoveFlow.AuthResult]. */
fun interface DeviceUnlock {
    /** Asks for the device credential and reports the result to [onResult]. */
    fun unlock(onResult: (KeyMoveFlow.AuthResult) -> Unit)
}
