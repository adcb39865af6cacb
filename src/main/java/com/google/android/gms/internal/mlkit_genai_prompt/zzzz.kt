/*
 * Downloads one major feature and several optional ones, reporting through a DownloadCallback.
 * Each optional download runs in its own child coroutine, and the major one runs in the calling
 * coroutine. The shared failure map is written when a download throws GenAiException and is read
 * by the status check and zzd.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class zzzz(
    majorFeature: zzaxs,
    optionalFeatures: List<zzaxs>,
) {

  private val zza: zzaxs = majorFeature
  private val zzb: List<zzaxs> = optionalFeatures
  /**
   * Set to true only on GenAiException and never cleared, so a feature stays marked failed for the
   * life of this object.
   */
  private val zzc = mutableMapOf<zzaxs, Boolean>()

  // Combined status: 0 if the major feature reports 0; otherwise 1 if the major or any optional
  // feature reports 1, then the same for 2, else 3. Features that already failed count as 0.
  private suspend fun `access$13300`(): Int {
    val majorStatus = zza.zza()
    if (majorStatus == 0) return 0
    val optionalStatuses = zzb.map { if (zzc[it] == true) 0 else it.zza() }
    if (majorStatus == 1 || optionalStatuses.any { it == 1 }) return 1
    if (majorStatus == 2 || optionalStatuses.any { it == 2 }) return 2
    return 3
  }

  private suspend fun `access$14700`(callback: DownloadCallback) {
    coroutineScope {
      zzb.forEach { feature -> launch { zzj(feature, callback) {} } }
      // Only the major download passes shouldReport as true. coroutineScope returns after every
      // launched child finishes.
      zzj(zza, callback, true) {}
    }
  }

  private suspend fun zzj(
      feature: zzaxs,
      callback: DownloadCallback,
      shouldReport: Boolean = false,
      optinalFeatureFuture: CompletableDeferred<*>? = null,
      onComplete: () -> Unit,
  ) {
    try {
      feature.zzF(
          zzzy(shouldReport, callback, optinalFeatureFuture, this, feature, onComplete)
      )
    } catch (e: GenAiException) {
      zzk(feature, e, callback)
      // Completes the deferred exceptionally so anything awaiting it is released. onComplete still
      // runs on the failure path.
      optinalFeatureFuture?.completeExceptionally(e)
      onComplete()
    }
  }

  private fun zzk(feature: zzaxs, e: GenAiException, callback: DownloadCallback) {
    zzc[feature] = true
    Log.w("DownloadManager", "Failed to download feature: $feature", e)
    // Only the major feature's failure reaches onDownloadFailed; optional failures are logged and
    // recorded.
    if (feature == zza) {
      callback.onDownloadFailed(e)
    }
  }

  /**
   * False for features that have not failed, including ones never downloaded.
   */
  fun zzd(feature: zzaxs): Boolean = zzc[feature] ?: false
}
