/*
 * Exposes PairingController.shareUrl as a suspending function value returning its string result,
 * or null when no invite link could be had.
 */
package com.selmelio.app

import com.selmelio.app.pair.PairingController

internal class ShareUrlRef(private val target: PairingController) : suspend () -> String? by target::shareUrl
