/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (play-services-code-scanner,
 * which needs a camera and Play services), with the member the app reads.
 */
package com.google.mlkit.vision.barcode.common

/** One code the scanner read. */
class Barcode(
    /** The text the code holds, or null when it holds no text. */
    val rawValue: String?,
)
