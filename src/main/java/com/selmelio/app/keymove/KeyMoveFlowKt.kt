package com.selmelio.app.keymove

import com.selmelio.core.crypto.KeyMove
import com.selmelio.core.crypto.SecretStore

/** Adapts the store to the flow's injected seal. */
internal fun sealKeysFor(store: SecretStore): (ByteArray) -> String = { receiver ->
  KeyMove.bundle(
    store.existingIdentity() ?: throw IllegalStateException("no identity"),
    store.coupleKeysNewestFirst(),
    store.verifiedMap(),
    receiver,
  )
}
