package com.selmelio.app.widget

import android.content.Context

import com.selmelio.core.api.Api
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The dependencies the widget refresh code needs, held in replaceable static properties.
 */
object WidgetWorkerDeps {

    /** Builds the secret store from a context. */
    var store: (Context) -> SecretStore = { SecretStore(it.filesDir, KeystoreKeyProvider()) }

    /** Builds the API client from a secret store. */
    var api: (SecretStore) -> Api = { Api(it) }

    /** A single daemon thread, so widget refreshes run one at a time. */
    var serial: Executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "widget-refresh").apply { isDaemon = true }
    }
}
