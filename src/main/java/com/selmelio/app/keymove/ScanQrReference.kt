/*
 * Exposes scanQr as a function value, passing the context, result callback and cancel callback
 * straight through.
 */
package com.selmelio.app.keymove

import android.content.Context
import com.selmelio.app.signin.scanQr

object ScanQrReference : (Context, (String) -> Unit, () -> Unit) -> Unit {
  override fun invoke(
    context: Context,
    onResult: (String) -> Unit,
    onCancel: () -> Unit,
  ) = scanQr(context, onResult, onCancel)
}
