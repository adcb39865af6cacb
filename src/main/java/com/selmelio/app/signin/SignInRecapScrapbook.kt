/*
 * Invoking this returns the Scrapbook from api.scrapbook for a nullable Instant argument.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api
import com.selmelio.core.model.Scrapbook
import java.time.Instant

private class SignInRecapScrapbook(private val api: Api) : (Instant?) -> Scrapbook by api::scrapbook
