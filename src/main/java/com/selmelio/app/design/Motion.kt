/*
 * Helpers for reduced motion and for recording transforms. One reads the system animator duration
 * scale so components can skip animation. The other is a modifier that stores a MotionTransform in
 * semantics, where anything reading the semantics tree can look it up.
 */
package com.selmelio.app.design

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics

/**
 * Semantics key that motionProbe writes its MotionTransform under.
 */
val MotionProbeKey = SemanticsPropertyKey<MotionTransform>("MotionProbe")

/** True when the system animator duration scale is set to zero. */
fun animationsOff(context: Context): Boolean =
    Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1f) == 0f

/** [animationsOff] for the current context, remembered per context. */
@Composable
fun rememberAnimationsOff(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so the setting is read once per context and then reused across
    // recompositions.
    return remember(context) { animationsOff(context) }
}

/** Records the given transform in semantics under [MotionProbeKey]. */
fun Modifier.motionProbe(
    scale: Float = 1f,
    translationX: Float = 0f,
    translationY: Float = 0f,
    rotation: Float = 0f,
): Modifier = semantics {
    // A single scale argument fills both scaleX and scaleY.
    this[MotionProbeKey] = MotionTransform(scale, scale, translationX, translationY, rotation)
}
