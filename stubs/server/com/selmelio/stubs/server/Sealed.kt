/*
 * Helpers the later endpoint groups share: the sealed `sm1.` strings they keep verbatim, the
 * couple as the viewer sees it, and each group's per-couple state.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.CoupleState

/** The body's [key]: an `sm1.` envelope of at most [max] characters, kept as it came. */
fun Call.sealed(max: Int, key: String = "sealed"): String {
    val sealed = required(key)
    if (!sealed.startsWith("sm1.")) throw Call.invalid("That isn't sealed.")
    if (sealed.length > max) throw HttpError(413, "too_large", "That's too big to send.")
    return sealed
}

/** The call's couple as its viewer sees it, as a 200. */
fun Call.state() = json(CoupleState.serializer(), world.render(couple, viewer.id))

/** The couple changed: a new asOf, pushed live, and the new state as the reply. */
fun Call.changedState(): mockwebserver3.MockResponse {
    world.changed(couple)
    return state()
}

/** [T]'s state for [couple], made on first use. */
inline fun <reified T : Any> World.of(couple: Couple, crossinline make: () -> T): T =
    part(Keep::class.java) { Keep() }.byCouple.getOrPut(couple.id to T::class.java) { make() } as T

/** Per-couple state of the later groups, keyed by (couple id, state class). */
class Keep {
    val byCouple = HashMap<Pair<String, Class<*>>, Any>()
}
