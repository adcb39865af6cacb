/*
 * Rebuilds an opened couple for a push from stored keys and the network. load needs a saved
 * session and takes the couple from the given bond or from api.me(). It opens the couple with a
 * CoupleOpener built from the stored identity, keyring and saved name. It returns a PushCouple
 * holding the opened state, the opener's note and vibe-check functions, the title of the partner's
 * newest date plan for a plan event, and the current key id.
 */
package com.selmelio.app.push

import com.selmelio.app.signin.NameStore
import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import com.selmelio.core.model.Plan
import com.selmelio.core.model.Profile

/** Opens the couple a push is about. No session, no opener. */
object PushOpening {

    /** Reads the network and the key storage: call it off the main thread. */
    fun load(
        api: Api,
        store: SecretStore,
        names: NameStore,
        event: String,
        bond: Bond? = null,
        /** If set without [bond], the loaded couple must have this id. */
        bondId: String? = null,
    ): PushCouple? {
        if (store.session == null) return null
        return try {
            val couple = bond?.couple ?: api.me().couple ?: return null
            // A fetched couple whose id differs from bondId yields null; passing a bond skips this
            // check.
            if (bond == null && bondId != null && couple.id != bondId) return null
            val opener = CoupleOpener(
                couple.id,
                store.identity(),
                store.keyring(),
                Profile(names.getName().orEmpty()),
            )
            opener.open(couple).let { state ->
                val title = when (event) {
                    "plan" -> api.plans().plans
                        .filter { it.kind == Plan.Kind.DATE &&
                                it.createdBy == state.partner.id }
                        .maxByOrNull { it.createdAt }
                        ?.let { opener.openPlan(it) }?.date?.title
                    else -> null
                }
                // Key id bytes become lowercase two-digit hex, so bytes 0x0a and 0xff give "0aff";
                // the result is null when there is no current key.
                val recent = opener.currentKey?.keyId?.joinToString("") { "%02x".format(it) }
                PushCouple(
                    state,
                    opener::openNote,
                    opener::openVibeCheck,
                    title,
                    recent,
                )
            }
        } catch (e: Exception) {
            // Any failure leaves the push unopened.
            null
        }
    }
}
