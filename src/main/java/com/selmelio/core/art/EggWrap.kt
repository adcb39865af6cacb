/*
 * Names the wrap drawn around the pet egg; of matches rawValue exactly and case-sensitively, so
 * null or "Ribbon" yields RIBBON.
 */
package com.selmelio.core.art

/**
 * Egg wrap — which wrap is drawn around the pet egg. It travels in invite links (`?egg=`);
 * an unknown or missing value falls back to [RIBBON].
 */
enum class EggWrap(val rawValue: String) {
    RIBBON("ribbon"), GINGHAM("gingham"), HEARTS("hearts"), STARS("stars"), DOTS("dots"), DOODLE("doodle");

    companion object {
        fun of(raw: String?): EggWrap = entries.firstOrNull { it.rawValue == raw } ?: RIBBON
    }
}
