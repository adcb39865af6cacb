/*
 * Drives the sign-in screens by keeping one SignInState in a MutableStateFlow, which starts out
 * busy. Simple actions either change that state or pass straight to KeyTakeover. The launching
 * methods run their suspend versions in viewModelScope. A key move that succeeds ends in carryOn.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.R
import com.selmelio.core.api.ApiError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SignInViewModel(
    // Dispatcher the email calls run on.
    private val io: CoroutineDispatcher,
    private val keys: KeyTakeover,
) : ViewModel() {

    /**
     * Every change goes through update, so each copy builds on the latest state rather than on a
     * stale read.
     */
    private val _state = MutableStateFlow(SignInState(busy = true))

}
