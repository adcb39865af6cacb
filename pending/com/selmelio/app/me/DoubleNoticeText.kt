/*
 * Turns a double-date notice into the string resources the Double list shows and speaks. A notice
 * with no text is not shown; spoken gives a different line for screen readers only where the shown
 * one reads poorly aloud.
 */
package com.selmelio.app.me

import com.selmelio.app.R
import com.selmelio.app.pair.DoubleNotice

/** The line shown for this notice, or null when the notice is not shown. */
internal fun DoubleNotice.text(): Int? = when (this) {
    DoubleNotice.NoSecret -> R.string.double_notice_nosecret
    // The link was meant for another app or screen; nothing to tell the user here.
    DoubleNotice.NotHere -> null
    DoubleNotice.OwnInvite -> R.string.double_notice_own
    DoubleNotice.NotFound -> R.string.double_notice_expired
    DoubleNotice.TooMany -> R.string.double_notice_toomany
    DoubleNotice.AlreadyLinked -> R.string.double_notice_already
    DoubleNotice.NotForBesties, DoubleNotice.PracticeOnly -> R.string.double_notice_pair
    DoubleNotice.Failed -> R.string.bond_notice_failed
}

/** The line a screen reader speaks instead of [text], or null to speak the shown one. */
internal fun DoubleNotice.spoken(): Int? = when (this) {
    DoubleNotice.AlreadyLinked -> R.string.double_notice_already_spoken
    else -> null
}
