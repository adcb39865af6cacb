/*
 * Suspending function that always returns null without doing any work.
 */
package com.selmelio.app.signin

internal suspend fun signInViewModelLambda5(): String? = null
