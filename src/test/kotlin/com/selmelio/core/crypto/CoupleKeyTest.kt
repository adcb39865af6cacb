/*
 * Checks that CoupleKey, built from one's own IdentityKey, the partner's public key and a couple
 * id, comes out the same for both partners. Sealed data is bound to a SealContext and couple id.
 * Keyring reports UnknownKey when none of its keys matches, WrongKeyOrTampered when decryption
 * fails, and Malformed for bad input. PairingLink parsing is checked on full invite links, bare
 * invite links, verify links and foreign text.
 */
package com.selmelio.core.crypto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CoupleKeyTest {
    private val me = IdentityKey()
    private val partner = IdentityKey()

    @Test
    fun bothPartnersDeriveOneKeyAndOnlyItOpensTheirText() {
        // Each side pairs its own private identity with the other's public key. Both end up with
        // one shared key.
        val mine = CoupleKey(me, partner.publicKey, "c1")
        val theirs = CoupleKey(partner, me.publicKey, "c1")
        val sealed = mine.sealText("see you at eight", SealContext.NOTE, "c1")

        assertEquals("see you at eight", Keyring(listOf(theirs)).openText(sealed, SealContext.NOTE, "c1"))
        // another couple's key, or the same key under another couple id, does not open it
        val stranger = CoupleKey(IdentityKey(), partner.publicKey, "c2")
        // UnknownKey, not WrongKeyOrTampered: the keyring finds no key matching the envelope at
        // all.
        assertThrows(SealError.UnknownKey::class.java) { Keyring(listOf(stranger)).openText(sealed, SealContext.NOTE, "c1") }
        assertThrows(SealError.UnknownKey::class.java) {
            // The same two identities under couple id "c2" still do not match, so the couple id
            // feeds into the key.
            Keyring(listOf(CoupleKey(partner, me.publicKey, "c2"))).openText(sealed, SealContext.NOTE, "c1")
        }
    }

    @Test
    fun contextAndTamperingAreCaught() {
        val key = CoupleKey(me, partner.publicKey, "c1")
        val envelope = key.seal("hi".toByteArray(), SealContext.NOTE, "c1")
        assertThrows(SealError.WrongKeyOrTampered::class.java) { key.open(envelope, SealContext.VIBE, "c1") }
        // Changing one byte at the end of the envelope must make opening fail as tampered.
        envelope[envelope.size - 1] = (envelope[envelope.size - 1] + 1).toByte()
        assertThrows(SealError.WrongKeyOrTampered::class.java) { key.open(envelope, SealContext.NOTE, "c1") }
        assertThrows(SealError.Malformed::class.java) { Keyring(listOf(key)).openText("sm1.???", SealContext.NOTE, "c1") }
        // A raw key of 31 bytes is refused as Malformed.
        assertThrows(SealError.Malformed::class.java) { CoupleKey(ByteArray(31)) }
    }

    @Test
    fun inviteLinkParsesToItsCodeAndKeyAndForeignLinksDoNot() {
        val link = PairingLink(PairingLink.Kind.Invite("AB12CD"), me.publicKey, ByteArray(16) { it.toByte() })
        val parsed = PairingLink.parse(link.url)!!
        assertEquals(PairingLink.Kind.Invite("AB12CD"), parsed.kind)
        assertEquals(link, parsed.link)

        // A bare invite link with a lowercase code still parses to the uppercase code, but with no
        // fragment it carries no key, so link is null.
        assertEquals(PairingLink.Kind.Invite("AB12CD"), PairingLink.parse("https://kindred.example/i/ab12cd")!!.kind)
        assertNull(PairingLink.parse("https://kindred.example/i/ab12cd")!!.link)
        assertEquals(PairingLink.Kind.Verify, PairingLink.parse("https://kindred.example/v#" + link.fragment)!!.kind)
        assertNull(PairingLink.parse("https://kindred.example/x/AB12CD"))
        // A three-character code is too short to count as an invite.
        assertNull(PairingLink.parse("https://kindred.example/i/AB1"))
        assertNull(PairingLink.parse("not a link at all"))
    }
}
