/*
 * Stand-in for androidx.credentials (Credential Manager, which
 * needs Play services and an account), with the members the app calls for Google sign-in. The account picker is played by the
 * system property `selmelio.standin.googleIdToken`: when it is set, picking "an account" gives that
 * ID token (a token the stand-in server accepts); when it is not, the picker is closed, as when the
 * user cancels.
 */
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.GetCredentialCancellationException

/** Asks the system for a credential of the requested kinds. */
class CredentialManager private constructor() {
    /** Shows the account picker for [request] and returns what the user picked. */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val token = System.getProperty(PICKED_TOKEN)
            ?: throw GetCredentialCancellationException("the account picker was closed")
        val option = request.credentialOptions.first()
        val data = Bundle().apply { putString(ID_TOKEN_KEY, token) }
        return GetCredentialResponse(CustomCredential(option.type, data))
    }

    companion object {
        /** System property holding the ID token the stand-in picker hands out. */
        const val PICKED_TOKEN = "selmelio.standin.googleIdToken"

        /** Bundle key under which the token travels, read by GoogleIdTokenCredential.createFrom. */
        const val ID_TOKEN_KEY = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        /** The manager for [context]. */
        @JvmStatic
        fun create(context: Context): CredentialManager = CredentialManager()
    }
}

/** One kind of credential a request accepts. */
abstract class CredentialOption(
    /** The credential type this option asks for. */
    val type: String,
)

/** The kinds of credential to ask for. */
class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    /** Collects the options of a request. */
    class Builder {
        private val options = mutableListOf<CredentialOption>()

        fun addCredentialOption(option: CredentialOption): Builder = apply { options += option }

        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

/** What the user picked. */
class GetCredentialResponse(val credential: Credential)

/** A picked credential: its type and its data. */
open class Credential(val type: String, val data: Bundle)

/** A credential of a type defined outside Credential Manager, such as a Google ID token. */
class CustomCredential(type: String, data: Bundle) : Credential(type, data)
