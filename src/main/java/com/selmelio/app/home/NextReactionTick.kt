package com.selmelio.app.home

import com.selmelio.app.live.LiveReaction
import com.selmelio.app.visit.ReactionTick

/** Advances the tick counter for a new reaction, starting at 1 when there is no previous tick. */
internal fun nextReactionTick(current: ReactionTick?, reaction: LiveReaction): ReactionTick =
        ReactionTick(reaction.reaction, (current?.tick ?: 0) + 1)
