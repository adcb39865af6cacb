/*
 * Turns an incoming push payload into a PushNotice, with no Android type involved. The event name
 * picks a channel and a destination tab, and if either is missing the push is dropped by returning
 * null. The copy comes from PushCopy in the locale's language. When an opened couple with a named
 * partner is present, sealed vibes and notes are opened, and LOVE pushes get the sending pet's
 * title and look. Every result is built by base; notice then adds bestie and reply on top.
 */
package com.selmelio.app.push

import com.selmelio.app.home.Tab
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.rules.PushCopy
import java.util.Locale

/**
 * Payload → notice, decided before any Android type is touched so the mapping is testable.
 */
object PushMapper {

    /**
     * An unknown event gets a channel only when burst is true, and then it is LOVE. Since map
     * never passes burst, an unknown event yields null there and the push is dropped.
     */
    fun channelFor(event: String, burst: Boolean = false): PushChannel? = when (event) {
        "turn", "double_linked" -> PushChannel.NUDGES
        "vibe", "touch", "double", "question", "letter", "game", "plan", "baby" ->
            PushChannel.NUDGES
        "streak" -> PushChannel.US
        "treat" -> PushChannel.LOVE
        "gesture" -> PushChannel.LOVE
        "delivery" -> PushChannel.US
        else -> if (burst) PushChannel.LOVE else null
    }

    /**
     * Every named event in channelFor also has a tab here. An unknown burst event still gets null,
     * so map would drop it at its tab check.
     */
    fun tabFor(event: String): Tab? = when (event) {
        "turn", "double_linked" -> Tab.Home
        "vibe" -> Tab.Home
        "treat" -> Tab.Chat
        "gesture" -> Tab.Chat
        "touch", "game" -> Tab.Visit
        "letter" -> Tab.Us
        "double", "question", "streak", "baby", "plan", "delivery" -> Tab.Home
        else -> null
    }

    /** Events that are always shown with the payload's placeholder text. */
    private val PLACEHOLDER_ONLY = setOf("turn", "double_linked", "double", "baby")

    internal fun map(
        p: PushPayload,
        opened: PushCouple?,
        bestie: Boolean = false,
        locale: Locale = Locale.getDefault(),
    ): PushNotice? {
        val s = PushCopy.language(locale)
        val channel = channelFor(p.event) ?: return null
        val tab = tabFor(p.event) ?: return null
        val tag = p.tag ?: p.event
        val couple = opened?.couple
        val partnerName = couple?.partner?.name.orEmpty()
        // The conversation id prefers bondId over threadId, while base always uses threadId for
        // the group.
        val thread = p.bondId ?: p.threadId

        // These events take the placeholder before the partner check, so they never get partner
        // copy, a title or art, even when a partner is known.
        if (p.event in PLACEHOLDER_ONLY) return base(channel, tag, p, tab, thread, p.placeholder)

        if (opened == null || couple == null || partnerName.isEmpty()) {
            // No opened couple or no partner name → the placeholder, never an invented label.
            return base(channel, tag, p, tab, thread, p.placeholder)
        }

        // If petId matches neither pet, or is null, the sender falls back to myPet.
        val sender = listOf(couple.myPet, couple.theirPet).firstOrNull { it.id == p.petId }
            ?: couple.myPet
        val title = sender.design.name.takeIf { it.isNotEmpty() }
        // Art needs both the LOVE channel and a non-empty design name. The mood falls back to the
        // pet's own mood.
        val art = if (channel == PushChannel.LOVE && title != null) sender.look(p.mood ?: sender.mood) else null
        // Only treat and gesture (the LOVE events) and vibe carry a reply target.
        val reply = if (channel == PushChannel.LOVE || p.event == "vibe") {
            ReplyTarget(couple.id, p.bondId, opened.keyId)
        } else null

        // Vibe, treat and gesture return at once so they keep the title; vibe gets no art. The
        // other events fall through to the final return with no title or art.
        val text = when (p.event) {
            "vibe" -> return notice(channel, tag, p, tab, thread, PushCopy.vibe(p.sealed?.let { opened.openVibe(it) }, partnerName, s), title, null, bestie, reply)
            "touch" -> PushCopy.touch(partnerName, s)
            "treat" -> return notice(channel, tag, p, tab, thread, PushCopy.treat(p.itemId.orEmpty(), partnerName, s), title, art, bestie, reply)
            "gesture" -> return notice(channel, tag, p, tab, thread, if (p.burstCount >= 2) {
                // A gesture with a burstCount of 2 or more uses burst copy. In either gesture
                // branch, a missing kind drops the copy and returns the placeholder notice.
                PushCopy.burst(p.burstCount, p.burstKinds, p.kind ?: return base(channel, tag, p, tab, thread, p.placeholder), partnerName, s)
            } else {
                PushCopy.gesture(p.kind ?: return base(channel, tag, p, tab, thread, p.placeholder), partnerName, p.sealedText?.let { opened.openNote(it) }, p.voice, s)
            }, title, art, bestie, reply)
            "question" -> PushCopy.question(p.state ?: "answered", partnerName, s)
            "letter" -> PushCopy.letter(partnerName, s)
            "streak" -> PushCopy.streak(partnerName, p.days ?: couple.streak.days, s)
            "game" -> PushCopy.gameInvite(partnerName, p.game, s)
            "plan" -> PushCopy.plan(opened.planTitle, partnerName, s)
            "delivery" -> PushCopy.delivered(partnerName, s)
            else -> return base(channel, tag, p, tab, thread, p.placeholder)
        }
        return notice(channel, tag, p, tab, thread, text, null, null, bestie, reply)
    }

    /**
     * publicText is always the placeholder, and petName is set only when art is.
     */
    private fun base(
        channel: PushChannel, tag: String, p: PushPayload, tab: Tab, thread: String?, text: String,
        title: String? = null, art: PetLook? = null,
    ) =
        PushNotice(title, text, channel, tag, p.threadId, p.quiet, tab, publicText = p.placeholder, pet = art, petName = if (art != null) title else null, conversationId = thread, bondId = p.bondId, eventId = p.eventId)

    /**
     * bestie and reply exist only through this path; base leaves them at their defaults.
     */
    private fun notice(
        channel: PushChannel, tag: String, p: PushPayload, tab: Tab, thread: String?,
        text: String, title: String?, art: PetLook?, bestie: Boolean, reply: ReplyTarget?,
    ) = base(channel, tag, p, tab, thread, text, title, art).copy(
        bestie = bestie, reply = reply,
    )
}
