/*
 * Collects a BondsUi flow and, on every emission, refreshes the model's sideBySide, ignoring the
 * emitted value itself.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondsUi
import kotlinx.coroutines.flow.FlowCollector

internal class SignInViewModelBondsCollector(
    private val model: SignInViewModel,
) : FlowCollector<BondsUi> {
    override suspend fun emit(value: BondsUi) {
        model.sideBySide?.refresh()
    }
}
