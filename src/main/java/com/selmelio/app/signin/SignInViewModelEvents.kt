/*
 * Function value that fetches an EventPage from Api.events, passing the nullable string through
 * unchanged.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api
import com.selmelio.core.model.EventPage

internal class SignInViewModelEvents(
    private val api: Api,
) : (String?) -> EventPage {
    override fun invoke(before: String?): EventPage = api.events(before)
}
