/*
 * Gives composables a KeepsakePhrases built from the current context's resources and reused across
 * recompositions.
 */
@file:JvmName("KeepsakePhrasesKt")

package com.selmelio.app.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberKeepsakePhrases(): KeepsakePhrases {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The configuration is a key, so a configuration change such as a new locale rebuilds the
    // phrases.
    return remember(context, configuration) { KeepsakePhrases(context.resources) }
}
