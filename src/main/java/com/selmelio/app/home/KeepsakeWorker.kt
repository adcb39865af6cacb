/*
 * Runs one background pass of the day keepsake: it gathers the session, couple id and pending
 * item, lets DayKeepsake.Runner drive the post through the postFile callback, then picks retry or
 * success. The callback stores its outcome in posted, which is read only after runner.run returns.
 */
package com.selmelio.app.home

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.DayKeepsake
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts the pending day keepsake and chains a run for whatever is still queued.
 */
class KeepsakeWorker
    // Test hook: replaces the Keystore-backed Api and the reschedule call.
    // WorkManager's default factory uses the two-argument constructor.
    internal constructor(
        context: Context,
        params: WorkerParameters,
        private val testApi: Pair<Api, () -> String?>?,
        private val reschedule: (Context, Instant) -> Unit,
    ) : CoroutineWorker(context, params) {

    // Used by WorkManager; passing scheduleKeepsake lets a finished run chain the next one.
    constructor(context: Context, params: WorkerParameters) : this(context, params, null, ::scheduleKeepsake)

    override suspend fun doWork(): ListenableWorker.Result {
        val context = applicationContext
        val filesDir = context.noBackupFilesDir

        // Without a stored session there is nothing to post, so the run ends as success and is not
        // retried.
        val (api, sessionId) = testApi ?: run {
            val store = SecretStore(context.filesDir, KeystoreKeyProvider())
            if (store.session == null) return ListenableWorker.Result.success()
            Api(store, null) to { store.session }
        }
        val jwt = sessionId() ?: return ListenableWorker.Result.success()
        val coupleId = readCoupleId(filesDir) ?: return ListenableWorker.Result.success()

        // The last lambda is true only while the session still matches the one read above.
        val store = FileKeepsakeStore(filesDir, coupleId, { null }, { sessionId() == jwt })
        // queuedAt is kept so the code can tell later whether the same item is still pending.
        val queuedAt = store.loadPending()?.queuedAt ?: return ListenableWorker.Result.success()

        var posted: DayKeepsake.Outcome? = null
        val runner = DayKeepsake.Runner(
            store = store,
            lock = KeepsakeLock.lock,
            now = { Instant.now() },
            delay = { 3600L },
            post = {
                val post = postKeepsake(api, store.sealed, Dispatchers.IO)
                posted = post.outcome
                if (post.outcome == DayKeepsake.Outcome.POSTED && sessionId() == jwt) {
                    // The tally runs only after a real post under an unchanged session;
                    // runCatching keeps its failure from changing the outcome.
                    runCatching { withContext(Dispatchers.IO) { api.tally("feature", "keepsake") } }
                }
                post.outcome
            },
        )
        runner.run(null, "", emptyList<Instant>())

        // A retryable send that left the same item queued: let WorkManager back off.
        if (posted == DayKeepsake.Outcome.RETRYABLE && store.loadPending()?.queuedAt == queuedAt) {
            // Comparing queuedAt means a newer item queued in the meantime is chained normally
            // instead of retried.
            return ListenableWorker.Result.retry()
        }

        // Chain a run for whatever is still queued; an empty queue chains nothing.
        store.loadPending()?.let { reschedule(context, it.postAfter) }
        return ListenableWorker.Result.success()
    }

    /** Just the couple id, cleartext in the tiny state file. */
    private fun readCoupleId(filesDir: File): String? = runCatching {
        // A missing file or bad JSON yields null, which ends the run as success.
        selmelioJson.decodeFromString(KeepsakeFile.serializer(), File(filesDir, "keepsake.json").readText()).coupleId
    }.getOrNull()
}
