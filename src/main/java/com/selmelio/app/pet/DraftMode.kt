package com.selmelio.app.pet

/**
 * The draft store, the current user and the callbacks used while building a pet draft.
 *
 * [onWrapped] is told whether the draft is wrapped.
 */
class DraftMode(
    val store: PetDraftStore,
    val userId: () -> String?,
    val onWrapped: (Boolean) -> Unit,
    val onPairFirst: () -> Unit,
)
