/*
 * Asks the activity for a Google ID token and suspends until it gets an outcome. A token goes to
 * the view model's google handler, and a failure goes to googleFailed.
 */
package com.selmelio.app

import android.app.Activity
import com.selmelio.app.signin.GoogleResult
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.signin.googleIdToken

/** Requests a Google ID token and hands the outcome to the sign-in view model. */
internal suspend fun googleSignInFlow(activity: Activity, vm: SignInViewModel) {
    when (val result = activity.googleIdToken("GOOGLE_WEB_CLIENT_ID_PLACEHOLDER")) {
        is GoogleResult.Token -> vm.google(result.idToken)
        // On cancellation no view model method is called at all.
        GoogleResult.Cancelled -> { }
        GoogleResult.Failed -> vm.googleFailed()
    }
}
