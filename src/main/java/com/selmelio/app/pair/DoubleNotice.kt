/*
 * Lists the reasons a double-date link can fail, with no attached text.
 */
package com.selmelio.app.pair

/** What went wrong linking a double date. */
enum class DoubleNotice {
    NoSecret, NotHere, OwnInvite, NotFound, TooMany,
    AlreadyLinked, NotForBesties, PracticeOnly, Failed,
}
