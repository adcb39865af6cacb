/*
 * Decides whether a bond's key has failed its check and whether leaving is allowed. The
 * proof-based keyFailedCheck asks PairingProof in both directions, then feeds the pure three-flag
 * overload, whose result is one input to mayLeave.
 */
package com.selmelio.core.crypto

object SealedLeave {
    /** Whether [proof] opens under one of [secrets] for this bond and direction. */
    private fun proves(
        proof: String?, secrets: List<PairingProof.LinkSecret>, bond: String,
        partnerKey: ByteArray, myKey: ByteArray, mine: Boolean,
    ): Boolean {
        // A null proof proves nothing in either direction.
        if (proof == null) return false
        // Proves only when PairingProof finds a secret that opens the proof.
        return PairingProof.provingSecret(proof, secrets, bond, mine, partnerKey, myKey) != null
    }

    fun keyFailedCheck(
        proof: String?, secrets: List<PairingProof.LinkSecret>, bond: String,
        rejected: Boolean, partnerKey: ByteArray, myKey: ByteArray,
    ): Boolean {
        // Cleared means the proof opens as this side's own proof.
        val cleared = proves(proof, secrets, bond, partnerKey, myKey, true)
        // A proof is failed when there are secrets to check it against and none of them opens it
        // as the other side's proof.
        val provenDifferent = proof != null && secrets.isNotEmpty()
            && !proves(proof, secrets, bond, partnerKey, myKey, false)
        // Example: rejected with no proof leaves cleared and provenDifferent false, so the key
        // counts as failed.
        return keyFailedCheck(rejected, cleared, provenDifferent)
    }

    /** The pure core. */
    fun keyFailedCheck(rejected: Boolean, clearedByOwnProof: Boolean, proofFailed: Boolean): Boolean =
        (rejected && !clearedByOwnProof) || proofFailed

    /** Whether leaving this bond is allowed: never on a practice bond, and never while a
     * key check is owed, a mismatch stands, or the key failed its check. */
    fun mayLeave(
        practice: Boolean,
        checkOwed: Boolean,
        mismatch: Boolean,
        keyFailedCheck: Boolean,
    ): Boolean = !practice && !checkOwed && !mismatch && !keyFailedCheck
}
