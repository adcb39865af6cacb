package com.selmelio.app.game

private data class TooSoon(val lane: Int, val at: Long)
