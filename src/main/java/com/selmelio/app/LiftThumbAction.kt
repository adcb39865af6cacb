/*
 * Wraps the pad's lift call in a block, so invoke returns Unit whatever lift returns.
 */
package com.selmelio.app

import com.selmelio.app.visit.ThumbPad

/** Lifts the thumb from the pad. */

class LiftThumbAction(private val pad: ThumbPad) : () -> Unit {

    override fun invoke() { pad.lift() }

}
