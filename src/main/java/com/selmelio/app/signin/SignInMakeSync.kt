/*
 * Invoking this runs viewModel.syncPairScreen, which takes nothing and returns nothing.
 */
package com.selmelio.app.signin

private class SignInMakeSync(private val viewModel: SignInViewModel) : () -> Unit by viewModel::syncPairScreen
