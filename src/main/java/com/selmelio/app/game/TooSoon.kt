package com.selmelio.app.game

internal data class TooSoon(val lane: Int, val at: Long)
