/*
 * Holds one pure helper that maps press state to a scale.
 */
package com.selmelio.app.me

// Scale for a pressed control: shrinks it slightly while pressed, unless the effect is off.
fun pressScale(off: Boolean, pressed: Boolean): Float {
    // Off overrides pressed.
    if (!off && pressed) {
        return 0.96f
    }
    return 1.0f
}
