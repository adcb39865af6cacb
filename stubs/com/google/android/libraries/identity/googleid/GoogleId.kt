/*
 * Stand-in for Google's ID library (com.google.android.libraries.identity.googleid, which
 * needs Play services and an account): the Google ID option for Credential Manager and the token
 * credential it returns.
 */
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialOption

/** Asks Credential Manager for a Google ID token issued to [serverClientId]. */
class GetGoogleIdOption private constructor(
    val serverClientId: String,
    val filterByAuthorizedAccounts: Boolean,
) : CredentialOption(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
    /** Builds the option. */
    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true

        fun setServerClientId(id: String): Builder = apply { serverClientId = id }

        fun setFilterByAuthorizedAccounts(filter: Boolean): Builder = apply { filterByAuthorizedAccounts = filter }

        fun build(): GetGoogleIdOption = GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts)
    }
}

/** A Google ID token picked through Credential Manager. */
class GoogleIdTokenCredential private constructor(val idToken: String) {
    companion object {
        /** The credential type of a Google ID token. */
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

        /** Reads the token out of a credential's data. */
        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential =
            GoogleIdTokenCredential(requireNotNull(data.getString(CredentialManager.ID_TOKEN_KEY)))
    }
}
