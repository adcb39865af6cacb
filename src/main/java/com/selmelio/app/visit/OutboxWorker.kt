/*
 * Runs as a WorkManager coroutine job that sends pending outbox gestures. doWork uses the injected
 * Api factory, or else builds one from the stored session. With no session it ends as success.
 * Otherwise it passes the outbox in filesDir to GestureDelivery.flush on Dispatchers.IO and turns
 * false into a retry.
 */
package com.selmelio.app.visit

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore
import kotlinx.coroutines.Dispatchers

/**
 * Hintergrund-Worker für die [Outbox]: liefert liegengebliebene Gesten per [GestureDelivery.flush] aus.
 */
class OutboxWorker(
    context: Context,
    params: WorkerParameters,
    // Erzeugt die [Api] je Adresse; `null` → aus der gespeicherten Sitzung.
    private val apiFor: ((String?) -> Api)?,
) : CoroutineWorker(context, params) {

    /**
     * This matches the two-argument shape that WorkManager's default factory calls, so the
     * session-based path applies.
     */
    constructor(context: Context, params: WorkerParameters) : this(context, params, null)

    override suspend fun doWork(): Result {
        // Ohne Sitzung gibt es nichts auszuliefern.
        val api = apiFor ?: run {
            val secretStore = SecretStore(applicationContext.filesDir, KeystoreKeyProvider())
            if (secretStore.session == null) return Result.success()
            // Each call builds a fresh Api for the given market URL, sharing the one SecretStore.
            val storeApi: (String?) -> Api = { marketUrl: String? -> Api(secretStore, marketUrl) }
            storeApi
        }
        val ok = GestureDelivery.flush(
            outbox = Outbox(applicationContext.filesDir),
            apiFor = api,
            io = Dispatchers.IO,
        )
        // Nicht alles ausgeliefert → später erneut versuchen.
        return if (ok) Result.success() else Result.retry()
    }
}
