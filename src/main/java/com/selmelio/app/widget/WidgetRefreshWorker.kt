/*
 * Runs one background widget refresh: with a stored session it loads the couple from the API,
 * opens it with the stored identity, keyring and local name, syncs the gear cache, then updates
 * the widget shell and, unless the input marks a partner-only run, the bestie widgets. Account
 * switches are caught by comparing the current session with the one read at the start.
 */
package com.selmelio.app.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.selmelio.app.home.GearCache
import com.selmelio.app.signin.PrefsNameStore
import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Profile
import java.util.concurrent.CancellationException

/**
 * Refreshes the widgets in the background: loads the couple, syncs the gear cache and updates the
 * widget shell and bodies.
 */
internal class WidgetRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val store = WidgetWorkerDeps.store(ctx)
        // No session means signed out, so the work succeeds instead of being retried again and
        // again.
        val sessionId = store.session ?: return Result.success() // nothing to show
        return try {
            val api = WidgetWorkerDeps.api(store)
            val observedPartner = AndroidWidgets.nextPartnerFetch()

            // A null couple is still passed on, so the cache sync and shell update also run for
            // the no-couple case.
            val me = api.me().couple
            val couple = if (me == null) {
                null
            } else {
                CoupleOpener(
                    coupleId = me.id,
                    identity = store.identity(),
                    keyring = store.keyring(),
                    localProfile = Profile(name = PrefsNameStore(ctx).getName() ?: ""),
                ).open(me)
            }
            GearCache(api, ctx.filesDir).sync(couple)
            val widgets = AndroidWidgets(ctx)
            // Guard the shell against an account switch racing this worker.
            if (store.session == sessionId) widgets.opened(couple, true, observedPartner)
            // A partner-only refresh stops after the shell update.
            if (inputData.getBoolean(PARTNER_ONLY, false)) return Result.success()
            // A failure here does not fail the work.
            try {
                // Each couple gets its own opener, and a couple that fails to open becomes null
                // instead of throwing out of the open lambda.
                BestieWidgets.refreshFromWorker(
                    api = api,
                    open = { c ->
                        runCatching {
                            CoupleOpener(
                                coupleId = c.id,
                                identity = store.identity(),
                                keyring = store.keyring(),
                                localProfile = Profile(name = PrefsNameStore(ctx).getName() ?: ""),
                            ).open(c)
                        }.getOrNull()
                    },
                    widgets = widgets,
                    isCurrent = { store.session == sessionId },
                    now = System.currentTimeMillis(),
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown at both levels so a stopped worker ends as cancelled,
                // not as success or retry.
                throw e
            } catch (_: Exception) {
            }
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other failure from the API, opener, cache sync or shell update makes WorkManager
            // run the work again later.
            Result.retry()
        }
    }
}
