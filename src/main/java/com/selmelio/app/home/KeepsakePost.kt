package com.selmelio.app.home

import com.selmelio.core.model.CoupleState
import com.selmelio.core.rules.DayKeepsake

/** A keepsake outcome together with an optional couple snapshot. */
class KeepsakePost(val outcome: DayKeepsake.Outcome, val couple: CoupleState? = null)
