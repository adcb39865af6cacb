package com.selmelio.app.me

/** A note's text resource and, optionally, a different one to be spoken. */
internal class Note(val text: Int, val spoken: Int? = null)
