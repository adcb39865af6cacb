/*
 * Exposes HomeViewModel.closeCard as a function value that forwards its boolean argument.
 */
package com.selmelio.app

import com.selmelio.app.home.HomeViewModel

internal class CloseCardAction(private val target: HomeViewModel) : (Boolean) -> Unit by target::closeCard
