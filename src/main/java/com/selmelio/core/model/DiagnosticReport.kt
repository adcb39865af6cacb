/*
 * Defines the serializable diagnostic submission: the report text with app version, build, OS
 * version and device model, plus a byte cap for the report.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * One diagnostic submission: the plain-text [report] plus the app [appVersion],
 * [build], [osVersion] and [deviceModel]. All values are non-null with no defaults.
 */
@Serializable
data class DiagnosticReport(
    val report: String,
    val appVersion: String,
    val build: String,
    val osVersion: String,
    val deviceModel: String,
) {
    /**
     * The cap works out to 64 × 1024 = 65,536 bytes.
     */
    companion object {
        /** Byte budget for [report]. */
        const val MAX_REPORT_BYTES = 64 * 1024
    }
}
