/*
 * Closed set of reasons a plan send fails; Server overrides toString to return just "Server", so
 * its text never appears in the string form.
 */
package com.selmelio.app.daily

/**
 * Why a plan send did not go through.
 */
sealed interface PlanNotice {
    /** Nothing has a key to seal it with. */
    data object NoKey : PlanNotice

    data object PracticeOnly : PlanNotice

    data object Full : PlanNotice

    /** Anything else, carrying the server's own words. */
    class Server(val text: String) : PlanNotice {
        override fun toString(): String = "Server"
    }
}
