/*
 * Draws a text as a QR code: ZXing encodes it into a module matrix and a Canvas paints the dark
 * modules in ink on a white square, keeping the matrix's quiet zone.
 */
package com.selmelio.app.keymove

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** [text] as a square QR code that fills the width it is given. */
@Composable
internal fun KeyQr(text: String, modifier: Modifier = Modifier) {
  // Size 0 asks ZXing for one cell per module, plus its default four-module quiet zone.
  val matrix = remember(text) {
    QRCodeWriter().encode(
      text,
      BarcodeFormat.QR_CODE,
      0,
      0,
      mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
  }
  Canvas(modifier.aspectRatio(1f)) {
    drawRect(Color.White)
    val cell = size.width / matrix.width
    for (y in 0 until matrix.height) {
      for (x in 0 until matrix.width) {
        if (matrix[x, y]) drawRect(Color(0xFF2B1236), Offset(x * cell, y * cell), Size(cell, cell))
      }
    }
  }
}
