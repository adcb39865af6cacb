/*
 * Adapts the api's scrapbook call into a function from an optional instant to an optional
 * scrapbook.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api
import com.selmelio.core.model.Scrapbook

import java.time.Instant

private class ScrapbookLookup(
  private val api: Api,
) : (Instant?) -> Scrapbook? {
  /**
   * A null instant goes straight to the api.
   */
  override fun invoke(instant: Instant?): Scrapbook? = api.scrapbook(instant)
}
