@file:JvmName("RulesKt")

package com.selmelio.core.rules

import com.selmelio.core.model.GestureKind

/** Fails loudly if a kind has no points. */
val GestureKind.points: Double
    get() = Rules.points(raw) ?: error("no points for $raw")
