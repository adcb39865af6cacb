package com.selmelio.app.home

/** Horizontal offset, hop, tilt and alpha of one walker layer. */
data class WalkerLayer(val offsetX: Float, val hop: Float, val tilt: Float, val alpha: Float)
