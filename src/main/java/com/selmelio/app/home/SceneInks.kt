package com.selmelio.app.home

import androidx.compose.ui.graphics.Color

/** Printed-page colours: [base], [stripe] and [tape]. */
internal class SceneInks(val base: Color, val stripe: Color, val tape: Color)
