/*
 * Checks for a session, then sends each count fire-and-forget on the caller's scope, so call sites
 * never wait or see errors.
 */
package com.selmelio.app

import com.selmelio.core.api.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Usage counts: how often something is shared and how often a feature is
 * used, each as a metric plus a bare kind tag.
 *
 * The tally launches its request on the given scope and returns at once;
 * request errors are swallowed. Users without a session don't count.
 */
class Counts(private val api: Api, private val hasSession: () -> Boolean, private val scope: CoroutineScope) {

	/**
	 * The metric names are fixed strings, and kind passes through unchanged.
	 */
	fun countShare(kind: String) = tally("share", kind)

	fun countFeature(kind: String) = tally("feature", kind)

	private fun tally(metric: String, kind: String) {
		// Checked on the calling thread at call time, before anything launches.
		if (!hasSession()) return
		scope.launch {
			try {
				api.tally(metric, kind)
			} catch (_: Exception) {
			}
		}
	}
}
