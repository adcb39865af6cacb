package com.selmelio.app.me

/** Connection states of the mutual-awareness surface. */
private enum class Line { Denied, Off, Looking, Seen }
