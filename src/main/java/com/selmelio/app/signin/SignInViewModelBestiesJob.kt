/*
 * Runs one widget update for a bond list: it first paints the Besties widgets, then refreshes them
 * through BestieWidgets using the model's api and pairing controller. Both calls get a freshness
 * check that compares the captured epoch with the pairing controller's current sessionEpoch, so
 * work from an older session counts as stale once a new session begins.
 */
package com.selmelio.app.signin

import com.selmelio.app.widget.AndroidWidgets
import com.selmelio.app.widget.BestieWidgets
import com.selmelio.app.widget.ListRound
import com.selmelio.app.widget.WidgetSnapshot
import com.selmelio.core.model.Bond
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Paints the Besties widgets and refreshes them from [list]; work is only
 * applied while the pairing session epoch is still [epoch]. Failures other
 * than cancellation are swallowed.
 */
internal class SignInViewModelBestiesJob(
    private val widgets: AndroidWidgets,
    private val model: SignInViewModel,
    private val list: List<Bond>,
    private val round: Long,
    private val epoch: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // change copies each value it is given, setting bestiesListedAtMillis to the current wall-clock
            // time in milliseconds.
            widgets.besties(
                isCurrent = { epoch == model.pairing.sessionEpoch },
                change = { it.copy(bestiesListedAtMillis = System.currentTimeMillis()) },
            )
            // Targets are derived from the captured bond list, and the round number becomes a
            // visible ListRound token.
            BestieWidgets.refresh(
                api = model.api,
                targets = BestieWidgets.targetsFrom(list),
                round = ListRound(seq = round, full = true),
                open = SignInViewModelOpenBond(model.pairing)::invoke,
                widgets = widgets,
                isCurrent = { epoch == model.pairing.sessionEpoch },
            )
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; kotlinx's CancellationException is
            // an alias of this JVM class, so coroutine cancellation is caught here.
            throw e
        } catch (_: Exception) {
        }
    }
}
