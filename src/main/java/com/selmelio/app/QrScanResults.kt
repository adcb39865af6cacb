/*
 * Where the QR scanner started from the key takeover screen reports back: a scanned code goes to
 * the sign-in model's scanned, and a scan that read nothing marks the scanner as not working, so
 * the screen offers to try again.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

/** Hands the scanned text to the key takeover. */
internal fun qrResultReceived(vm: SignInViewModel, raw: String) = vm.scanned(raw)

/** No code was read. */
internal fun qrCancelled(vm: SignInViewModel) = vm.scannerFailed()
