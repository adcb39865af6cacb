package com.selmelio.app.daily

/** Why a one-word answer cannot be written. */
enum class TurnWordProblem { Space, Long, Letters }
