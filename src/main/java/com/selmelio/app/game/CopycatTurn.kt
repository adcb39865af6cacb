package com.selmelio.app.game

/** The phases of a Copycat round. */
enum class CopycatTurn { COUNTDOWN, SHOW, MINE, THEIRS, OVER }
