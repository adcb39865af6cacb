/*
 * Signs a user in by emailed code, Google ID token or developer name, and resumes a stored
 * session. Each sign-in path passes the busy() gate, runs the network call on the io dispatcher,
 * then hands the session to begin() or the ApiError to fail(). Progress and errors are published
 * through _state.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import com.selmelio.app.daily.DiaryModel
import com.selmelio.core.DiaryStateStore
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.SessionResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SignInViewModel(
    val api: Api,
    private val store: SecretStore,
    private val names: NameStore,
    val diaryStateStore: DiaryStateStore?,
    private val io: CoroutineDispatcher,
    modelScope: CoroutineScope,
) : ViewModel() {
    /** Address the sign-in code was sent to; null until a code has been requested. */
    private var email: String? = null

    /**
     * Each change is made with update and copy, so fields it does not name are kept.
     */
    private val _state = MutableStateFlow(SignInState())

    private val diary = DiaryModel(api, store, io, modelScope)

}
