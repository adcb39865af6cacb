/*
 * Stand-in for ML Kit GenAI's DownloadCallback (com.google.mlkit:genai-common, not served here),
 * with the one member the project calls.
 */
package com.google.mlkit.genai.common

/** Told about the download of an on-device feature. */
interface DownloadCallback {
    /** The download stopped with [e]. */
    fun onDownloadFailed(e: GenAiException)
}
