/*
 * Loads only the partner shelf when read-only, otherwise retries the store.
 */
package com.selmelio.app.shop

private suspend fun syncStore(readOnly: Boolean, store: ShelfStore) {
    if (readOnly) store.loadPartner()
    else store.retry()
}
