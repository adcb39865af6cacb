/*
 * Maps double notices to string resources for showing and announcing, and feeds a controller's
 * state into the doubles row. DoublesSlot collects the controller's opened and notice flows, keeps
 * one action adapter per controller, and passes today's visit for the couple to DoublesRow.
 * showsDoubles decides whether the row appears at all, and cardTilt picks each card's slant.
 */
package com.selmelio.app.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.selmelio.app.R
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.DoubleNotice
import com.selmelio.core.model.CoupleState
import com.selmelio.core.rules.DoubleVisit

// Tilts for the card positions; position i gets Tilts[i % Tilts.size].
private val Tilts = listOf(-2.0f, 2.0f, -1.5f, 1.5f)

/** The string shown for a notice, or null when nothing is shown. */
fun DoubleNotice.text(): Int? = when (this) {
    DoubleNotice.OwnInvite -> R.string.double_notice_own
    DoubleNotice.TooMany -> R.string.double_notice_toomany
    DoubleNotice.AlreadyLinked -> R.string.double_notice_already
    // Both notices share one message.
    DoubleNotice.NotForBesties, DoubleNotice.PracticeOnly -> R.string.double_notice_pair
    DoubleNotice.NoSecret -> R.string.double_notice_nosecret
    DoubleNotice.NotFound -> R.string.double_notice_expired
    // Failed reuses a string from the bond notices.
    DoubleNotice.Failed -> R.string.bond_notice_failed
    // Since spoken() falls back to text(), NotHere is also never announced.
    DoubleNotice.NotHere -> null
}

/** The string announced for a notice; only AlreadyLinked differs from the shown text. */
fun DoubleNotice.spoken(): Int? =
    if (this == DoubleNotice.AlreadyLinked) R.string.double_notice_already_spoken else text()

/** Wires the controller's open doubles and notice into the composition so the row redraws when they change. */
@Composable
fun DoublesSlot(controller: DoubleController, couple: CoupleState) {
    val opened by controller.opened.collectAsState()
    val notice by controller.notice.collectAsState()
    // Keyed on the controller, so a new adapter is built only when the controller instance
    // changes.
    val actions = remember(controller) { ControllerDoubleActions(controller) }

    // Keyed on the couple so the row is rebuilt when the couple changes.
    key(couple.id) {
        // DoubleVisit.today is computed again on every recomposition of this block.
        DoublesRow(opened, notice, DoubleVisit.today(couple), actions)
    }
}

/**
 * The callback runs last, so it is called only for a non-practice couple when partnerOnly holds.
 */
fun showsDoubles(
    couple: CoupleState?,
    partnerOnly: Boolean,
    isPartnerCouple: (String) -> Boolean,
): Boolean = couple != null && partnerOnly && !couple.practice && isPartnerCouple(couple.id)

/** The tilt for a slot -- flat for a big card or an off slot, per position otherwise. */
fun cardTilt(index: Int, big: Boolean, off: Boolean): Float =
    if (big || off) 0f else Tilts[index % Tilts.size]
