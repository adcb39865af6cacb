package com.selmelio.app.visit

import com.selmelio.core.art.PetReaction

// A reaction paired with a tick, so two equal reactions still differ as values.
data class ReactionTick(val reaction: PetReaction, val tick: Int)
