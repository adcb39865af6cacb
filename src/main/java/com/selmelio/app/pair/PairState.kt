package com.selmelio.app.pair

import com.selmelio.app.signin.Message
import com.selmelio.core.art.EggWrap
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Invite

/** What the pairing surface has learned: the verdict of any link we were handed, the invite in
 * hand, and the couple once paired.
 *
 * [toString] leaves out the invite and couple details.
 */
data class PairState(
    val invite: Invite? = null,
    val couple: CoupleState? = null,
    val verification: Verification = Verification.NotYet,
    val keyNotice: Boolean = false,
    val warning: Warning? = null,
    val message: Message? = null,
    val busy: Boolean = false,
    val linkCheckPending: Boolean = false,
    val checking: Boolean = false,
    /** The egg wraps for the sent invite and the received one. */
    val inviteWrap: EggWrap = EggWrap.RIBBON,
    val receivedWrap: EggWrap = EggWrap.RIBBON,
) {
    /** Never name a code. */
    override fun toString(): String =
        "PairState(verification=$verification, paired=${couple != null}, busy=$busy)"
}
