/*
 * Stand-in for ML Kit GenAI's internal feature class zzaxs (part of the unserved genai-prompt SDK),
 * with the two members the project's zzzz calls. This machine has no on-device model.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException

/** One on-device feature; instances are compared by identity. */
class zzaxs {

  /** Feature status: 0 unavailable, 1 downloadable, 2 downloading, 3 available. Always 0 here. */
  suspend fun zza(): Int = 0

  /** Downloads the feature, reporting to [listener]; with nothing to download it always fails. */
  suspend fun zzF(listener: zzzy) {
    throw GenAiException("feature $this is not available on this device")
  }
}
