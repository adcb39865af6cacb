/*
 * Stand-in for androidx.credentials.exceptions (Credential Manager, which
 * needs Play services and an account): the failures getCredential throws.
 */
package androidx.credentials.exceptions

/** Getting a credential failed. */
open class GetCredentialException(val type: String, val errorMessage: CharSequence? = null) :
    Exception(errorMessage?.toString())

/** The user closed the account picker. */
class GetCredentialCancellationException(errorMessage: CharSequence? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", errorMessage)
