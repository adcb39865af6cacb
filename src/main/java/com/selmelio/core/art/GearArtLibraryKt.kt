package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import com.selmelio.core.model.GearColor

/** Cor nomeada -> Color. Nome fora da tabela cai no hex, hex invalido cai no ink. */
fun GearColor.inkColor(): Color = when (raw) {
    "bubblegum" -> Color(0xFFFF5FA2)
    "tomato" -> Color(0xFFFF4D3D)
    "strawberryMilk" -> Color(0xFFFFE3EE)
    "peachMilk" -> Color(0xFFFFE4CF)
    "lemonMilk" -> Color(0xFFFFF4C8)
    "butter" -> Color(0xFFFFD23F)
    "melon" -> Color(0xFF3DDC97)
    "swamp" -> Color(0xFF8E9C63)
    "mintMilk" -> Color(0xFFC9F5DF)
    "skyMilk" -> Color(0xFFDFF0FF)
    "cobalt" -> Color(0xFF2F4BFF)
    "lilacMilk" -> Color(0xFFC8D2FF)
    "blush" -> Color(0xFFFFD9E6)
    "cream" -> Color(0xFFFFFBEA)
    "white" -> Color(0xFFFFFFFF)
    "paper" -> Color(0xFFFFF4F8)
    "ink" -> Color(0xFF2B1236)
    else -> if (raw.length == 7 && raw[0] == '#') raw.substring(1).toLongOrNull(16)?.let { hex(it) } ?: ink() else ink()
}
