package com.selmelio.app.game

/** Render frame: a transform and how visible it is. */
data class SnackFrame(val transform: GameTransform, val alpha: Float)
