/*
 * Google account sign-in through Credential Manager: asks for a Google ID token issued to the
 * app's web client id and reports a token, a cancel, or a failure. The view model then trades the
 * token for a session (SignInViewModel.google / googleFailed).
 */
package com.selmelio.app.signin

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/** How asking for a Google ID token ended. */
sealed class GoogleResult {
    /** The user picked an account; [idToken] goes to the server. */
    data class Token(val idToken: String) : GoogleResult()

    /** The user closed the account picker. */
    data object Cancelled : GoogleResult()

    /** No token could be had. */
    data object Failed : GoogleResult()
}

/** Shows the Google account picker and returns the ID token issued to [clientId]. */
suspend fun Activity.googleIdToken(clientId: String): GoogleResult {
    val option = GetGoogleIdOption.Builder()
        .setServerClientId(clientId)
        .setFilterByAuthorizedAccounts(false)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    return try {
        val credential = CredentialManager.create(this).getCredential(this, request).credential
        if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            GoogleResult.Token(GoogleIdTokenCredential.createFrom(credential.data).idToken)
        } else {
            GoogleResult.Failed
        }
    } catch (e: GetCredentialCancellationException) {
        GoogleResult.Cancelled
    } catch (e: GetCredentialException) {
        GoogleResult.Failed
    }
}
