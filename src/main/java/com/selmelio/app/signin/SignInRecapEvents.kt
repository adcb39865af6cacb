/*
 * Invoking this returns the EventPage that api.events gives for the nullable String.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api
import com.selmelio.core.model.EventPage

private class SignInRecapEvents(private val api: Api) : (String?) -> EventPage by api::events
