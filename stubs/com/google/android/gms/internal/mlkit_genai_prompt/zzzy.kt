/*
 * Stand-in for ML Kit GenAI's internal download listener zzzy (part of the unserved genai-prompt
 * SDK), with the constructor the project's zzzz calls.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import kotlinx.coroutines.CompletableDeferred

/**
 * Listens to one feature download on behalf of [owner]. The stand-in [zzaxs.zzF] fails before any
 * download starts, so nothing here is ever reported.
 */
class zzzy(
    shouldReport: Boolean,
    callback: DownloadCallback,
    optinalFeatureFuture: CompletableDeferred<*>?,
    owner: zzzz,
    feature: zzaxs,
    onComplete: () -> Unit,
)
