package com.selmelio.app.pet

/**
 * The draft store and the current user, carried as one object.
 *
 * `userId` is a lambda because the identity is read when needed and may be absent.
 */
class BondDraft(
    val store: () -> PetDraftStore?,
    val userId: () -> String?,
)
