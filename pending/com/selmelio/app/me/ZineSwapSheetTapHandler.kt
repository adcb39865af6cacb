package com.selmelio.app.me

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/* Swallows taps on the swap sheet; a tap does nothing. */
private val ZineSwapSheetTapHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = { /* ignored */ }) }
