/*
 * Turns an API error into a notice for a failed bond link, where each notice carries the string
 * resource shown to the user.
 */
package com.selmelio.app.pair

import androidx.annotation.StringRes
import com.selmelio.app.R
import com.selmelio.core.api.ApiError

/** What went wrong linking a bond, as a string resource to show the user. */
enum class BondNotice(@param:StringRes val text: Int) {
    TooMany(R.string.bond_notice_too_many),
    AlreadyBonded(R.string.bond_notice_already_bonded),
    OwnInvite(R.string.bond_notice_own_invite),
    KeyMissing(R.string.bond_notice_key_missing),
    NotForBesties(R.string.bond_notice_not_for_besties),
    NotFound(R.string.bond_notice_not_found),
    Failed(R.string.bond_notice_failed);

    companion object {
        fun from(e: ApiError): BondNotice = when {
            // The 404 check runs first, so a 404 whose code is too_many still yields NotFound, and
            // any status or code matched by no branch falls back to Failed.
            e.status == 404 -> NotFound
            e.code == "too_many" -> TooMany
            e.code == "already_bonded" -> AlreadyBonded
            e.code == "own_invite" -> OwnInvite
            e.code == "key_missing" -> KeyMissing
            e.code == "not_for_besties" -> NotForBesties
            else -> Failed
        }
    }
}
