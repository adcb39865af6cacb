/*
 * Builds push notification bodies in the sender's language. Every public function first maps its
 * language argument through `resolve`. It then picks a `push.*` key from the moment data and hands
 * positional arguments to PushCopyStrings, with plural selection where a count is involved. Sender
 * names are lowercased in most lines, but `touch`, `gameInvite`, `letter` and the partner treat
 * bubble pass them as given.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GameId
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.SeasonLanguage
import com.selmelio.core.model.Treat
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeCheck
import com.selmelio.core.model.emoji
import java.util.Locale

// ── Push copy ─────────────────────────────────────────────
//
// Turns moment data into the push body, in the sender's
// language. Strings are `push.*` keys rendered through
// PushCopyStrings with positional arguments and plural
// selection.

object PushCopy {

    /**
     * `resolve` only ever returns one of these codes, so every key lookup uses a supported
     * language.
     */
    private val codes = setOf(
        "en", "es", "pt-BR", "fr", "de", "it", "nl", "pl", "tr", "id", "vi", "sv", "fil",
    )

    /** Resolves a device locale to a supported copy language. */
    fun language(locale: Locale): String =
        resolve(SeasonLanguage.tag(locale))

    /** Fallback ladder: exact tag → base subtag → en — so
        "es-MX" reads es, "pt-PT" reads pt-BR, and an unknown
        tag reads en. */
    fun resolve(tag: String): String {
        // The exact match is case-sensitive. "pt-br" misses here but still reaches pt-BR through
        // its base subtag.
        if (tag in codes) return tag
        // Underscores are normalised before splitting. For example, "pt_PT" gives base "pt", and
        // "es-MX" gives "es".
        val base = tag.replace('_', '-').substringBefore('-').lowercase()
        if (base in codes) return base
        if (base == "pt") return "pt-BR"
        if (base == "in") return "id"  // legacy java.util.Locale code for Indonesian
        if (base == "tl") return "fil" // Tagalog reads the Filipino copy
        return "en"
    }

    /**
     * Callers may pass either a raw tag or an already supported code, because resolving a
     * supported code returns it unchanged.
     */
    private fun lang(language: String): String = resolve(language)

    // ── gesture ──────────────────────────────────────────────

    fun gesture(
        kind: GestureKind,
        from: String,
        note: String?,
        voice: Boolean = false,
        language: String = "en",
    ): String {
        val l = lang(language)
        val n = from.lowercase()
        // The note text is used only for NOTE gestures with non-empty text. For other kinds any
        // note is ignored.
        val text = if (kind == GestureKind.NOTE && !note.isNullOrEmpty()) note else null
        // The voice flag only matters for notes. A voice flag on any other kind falls through to
        // that kind's plain line.
        if (kind == GestureKind.NOTE && voice) {
            return if (text != null) PushCopyStrings.text(l, "push.gesture.voice.withText", n, text)
                   else PushCopyStrings.text(l, "push.gesture.voice", n)
        }
        return if (text != null) PushCopyStrings.text(l, "push.gesture.note.withText", n, text)
               else PushCopyStrings.text(l, "push.gesture.${kind.raw}", n)
    }

    /** One push for several gestures: a count phrase plus a
        breakdown of up to three kinds, most frequent first
        (ties by raw name). Each kind's part has its own plural
        key; under two gestures it falls back to the single
        gesture copy. */
    fun burst(
        count: Int,
        kinds: Map<String, Int>,
        latest: GestureKind,
        from: String,
        language: String = "en",
    ): String {
        // With fewer than two gestures, the single-gesture copy is used, with no note and no
        // voice.
        if (count < 2) return gesture(latest, from, null, false, language)
        val l = lang(language)
        // Kinds that `fromRaw` does not resolve, and zero or negative counts, are dropped. For
        // example, counts {b:3, a:3, c:5, d:1} order as c, a, b, and d is cut by the limit of
        // three.
        val parts = kinds.mapNotNull { (raw, n) ->
            GestureKind.fromRaw(raw)?.let { it to n }
        }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<GestureKind, Int>> { it.second }
                .thenBy { it.first.raw })
            .take(3)
            .map { (kind, n) -> PushCopyStrings.plural(l, "push.burst.part.${kind.raw}", n.toLong(), n) }
        // The gesture total picks the plural form and is also the second argument, after the
        // sender's name.
        val anchor = PushCopyStrings.plural(l, "push.burst", count.toLong(), from.lowercase(), count)
        // If no kind survived the filtering, the count phrase stands alone, without a breakdown.
        if (parts.isEmpty()) return anchor
        return PushCopyStrings.text(l, "push.burst.withBreakdown", anchor,
            parts.joinToString(PushCopyStrings.text(l, "push.burst.separator")))
    }

    // ── treat ────────────────────────────────────────────────

    /** A known treat id uses its own keys; any other id uses
        the "unknown" keys. */
    private fun treatKey(itemId: String): String =
        if (Treat.known.any { it.id == itemId }) itemId else "unknown"

    fun treat(itemId: String, from: String, language: String = "en"): String {
        val l = lang(language)
        // The emoji always comes from `Treat.named`, while `treatKey` decides whether the treat's
        // own strings or the "unknown" strings are used.
        val t = Treat.named(itemId)
        val key = treatKey(itemId)
        return PushCopyStrings.text(l, "push.treat",
            from.lowercase(),
            PushCopyStrings.text(l, "treat.$key.phrase"),
            t.emoji,
            PushCopyStrings.text(l, "treat.$key.reaction"))
    }

    /** The bubble line for a treat, worded for the giver's own
        side or the partner's; an empty pet name reads as the
        generic pet. */
    fun treatBubble(itemId: String, giver: String, pet: String,
                    mine: Boolean, language: String = "en"): String {
        val l = lang(language)
        val t = Treat.named(itemId)
        // Only an empty name falls back. A name made only of whitespace is used as given.
        val thePet = if (pet.isEmpty()) PushCopyStrings.text(l, "push.treatBubble.thePet") else pet
        val phrase = PushCopyStrings.text(l, "treat.${treatKey(itemId)}.phrase")
        // The giver's own side omits the giver's name. The partner's line names the giver first.
        if (mine) {
            return PushCopyStrings.text(l, "push.treatBubble.mine",
                thePet, phrase, t.emoji)
        }
        return PushCopyStrings.text(l, "push.treatBubble.partner",
            giver, thePet, phrase, t.emoji)
    }

    fun delivered(maker: String, language: String = "en"): String =
        PushCopyStrings.text(lang(language), "push.delivered", maker.lowercase())

    // ── streak ───────────────────────────────────────────────

    fun streak(partner: String, days: Int, language: String = "en"): String =
        PushCopyStrings.text(lang(language), "push.streak", days, partner.lowercase())

    // ── vibe ─────────────────────────────────────────────────

    /** The catalog key of a vibe: `missingYou` for MISSING_YOU,
        the lowercased enum name otherwise. */
    private fun vibeRaw(v: Vibe): String = when (v) {
        Vibe.MISSING_YOU -> "missingYou"
        else -> v.name.lowercase()
    }

    fun vibe(check: VibeCheck?, from: String, language: String = "en"): String {
        val l = lang(language)
        val n = from.lowercase()
        if (check == null) return PushCopyStrings.text(l, "push.vibe.unknown", n)
        val label = PushCopyStrings.text(l, "vibe.${vibeRaw(check.vibe)}.label")
        // The note is trimmed, so a note that is only whitespace reads the same as having no note.
        val note = check.note?.trim().orEmpty()
        return if (note.isEmpty()) {
            PushCopyStrings.text(l, "push.vibe", n, label, check.vibe.emoji)
        } else {
            PushCopyStrings.text(l, "push.vibe.withNote", n, label, check.vibe.emoji, note)
        }
    }

    // ── question ─────────────────────────────────────────────

    fun question(state: String, from: String, language: String = "en"): String {
        val n = from.lowercase()
        // Any state other than "revealed" uses the answered line.
        val key = if (state == "revealed") "push.question.revealed"
                  else "push.question.answered"
        return PushCopyStrings.text(lang(language), key, n)
    }

    // ── plan ─────────────────────────────────────────────────

    fun plan(title: String?, from: String, language: String = "en"): String {
        val l = lang(language)
        val n = from.lowercase()
        // A null or empty title uses the untitled line.
        return if (!title.isNullOrEmpty()) PushCopyStrings.text(l, "push.plan", n, title)
               else PushCopyStrings.text(l, "push.plan.untitled", n)
    }

    // ── touch ────────────────────────────────────────────────

    fun touch(from: String, language: String = "en"): String =
        PushCopyStrings.text(lang(language), "push.touch", from)

    // ── game invite ──────────────────────────────────────────

    /** `game` picks the game-named line; without one the
        generic "any" line is used. */
    fun gameInvite(from: String, game: GameId?, language: String = "en"): String {
        val l = lang(language)
        // A null game selects the "any" key.
        val id = game?.raw ?: "any"
        return PushCopyStrings.text(l, "push.gameInvite.$id", from)
    }

    // ── letter ───────────────────────────────────────────────

    fun letter(from: String, language: String = "en"): String =
        PushCopyStrings.text(lang(language), "push.letter", from)
}
