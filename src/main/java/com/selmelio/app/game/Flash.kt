package com.selmelio.app.game

import com.selmelio.core.model.CopycatPad

/** A pad flash at time [at]. */
internal data class Flash(val pad: CopycatPad, val at: Long)
