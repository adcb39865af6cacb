/*
 * Exposes PairingController.shareUrl as a suspending function value returning its string result.
 */
package com.selmelio.app

import com.selmelio.app.pair.PairingController

internal class ShareUrlRef(private val target: PairingController) : suspend () -> String by target::shareUrl
