/*
 * Turns a couple's sealed server data into readable copies by opening each envelope through the
 * shared keyring under a per-field SealContext and the couple id. open() must run first for a
 * freshly loaded couple: it derives the couple key from the partner's public key and adds it to
 * the keyring, so every later open can use it. It then opens profiles, pets, recent events, the
 * baby and the vibes. The other open* methods handle feeds that are loaded separately. Failures
 * never throw out of most helpers; the item comes back with a locked flag or a placeholder, so the
 * UI can still show it.
 */
package com.selmelio.core

import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.DoubleKey
import com.selmelio.core.crypto.DoubleKeyError
import com.selmelio.core.crypto.Envelope
import com.selmelio.core.crypto.IdentityKey
import com.selmelio.core.crypto.Keyring
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SealError
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.Baby
import com.selmelio.core.model.BabyInfo
import com.selmelio.core.model.CoupleMoment
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DateCard
import com.selmelio.core.model.DiaryEntry
import com.selmelio.core.model.DiaryPage
import com.selmelio.core.model.Doodle
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Letter
import com.selmelio.core.model.LetterContent
import com.selmelio.core.model.Moment
import com.selmelio.core.model.OpenedRoom
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.PetMemories
import com.selmelio.core.model.PetState
import com.selmelio.core.model.PetTalk
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanDate
import com.selmelio.core.model.PlanIdea
import com.selmelio.core.model.Profile
import com.selmelio.core.model.QuestionAnswer
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnEntry
import com.selmelio.core.model.TurnFormat
import com.selmelio.core.model.TurnPage
import com.selmelio.core.model.VibeCheck
import com.selmelio.core.model.VibeEntry
import com.selmelio.core.model.VibeState
import com.selmelio.core.model.VibesPage
import com.selmelio.core.model.drawable
import com.selmelio.core.model.selmelioJson

import kotlinx.serialization.KSerializer

/**
 * Holds the couple id, our identity key and the keyring, and shares them across every open call.
 * localProfile is the fallback for our own profile when the server copy is missing or can't be
 * opened.
 */
class CoupleOpener(
    val coupleId: String,
    val identity: IdentityKey,
    val keyring: Keyring,
    var localProfile: Profile? = null,
) {
    /** The couple key derived during the last open(); null if none could be derived. */
    var currentKey: CoupleKey? = null
        /**
         * Only open() sets this, and it resets it to null before each attempt, so a stale key from
         * an earlier couple state never survives a failed derivation.
         */
        private set

    /**
     * Receives a key only when keyring.add reports it as new, so a key already in the keyring is
     * never listed twice. addedKeys hands out a snapshot copy, so callers can't change this list.
     */
    private val added = mutableListOf<CoupleKey>()
    /** Keys this opener has newly added to the keyring. */
    val addedKeys: List<CoupleKey> get() = added.toList()

    /** All `open*` helpers return null instead of throwing when an envelope can't be opened. */
    private fun openTextOrNull(sealed: String, context: SealContext): String? {
        // Every exception is caught, so a missing key, a corrupt envelope or a wrong context all
        // give the same null.
        return try { keyring.openText(sealed, context, coupleId) } catch (_: Exception) { null }
    }

    /**
     * A JSON decoding failure after a successful decryption also ends up as null, not just a
     * failed decryption.
     */
    private fun <T> openJsonOrNull(serializer: KSerializer<T>, sealed: String, context: SealContext): T? {
        return try {
            selmelioJson.decodeFromString(serializer, keyring.openText(sealed, context, coupleId))
        } catch (_: Exception) { null }
    }

    /** Open a couple state's encrypted fields, returning a decrypted copy. Submodels get placeholders if locked. */
    fun open(couple: CoupleState): CoupleState {
        // Sealed fields are opened with this opener's coupleId, so a state for a different couple
        // could not be opened correctly and is rejected up front.
        require(couple.id == coupleId) { "opener is for another couple" }
        currentKey = null

        // Derive the couple key from the partner's public key.
        couple.partner.publicKey?.let { peer ->
            val raw = peer.base64UrlBytes()
            // Only a decoded key of exactly 32 bytes is tried, and a constructor failure is
            // swallowed. Either way currentKey stays null and the rest of open() still runs with
            // the keys already in the keyring.
            if (raw != null && raw.size == 32) {
                val key = try { CoupleKey(identity, raw, couple.id) } catch (_: Exception) { null }
                if (key != null) {
                    currentKey = key
                    // The key is added before any field is opened below, because every open goes
                    // through the keyring and needs it.
                    if (keyring.add(key)) added.add(key)
                }
            }
        }

        // Profiles are sealed JSON blobs.
        fun openProfile(s: String?): Profile? = s?.let { openJsonOrNull<Profile>(Profile.serializer(), it, SealContext.PROFILE) }
        // Falls back to localProfile when our sealed profile is absent or unreadable. If both are
        // null, the name keeps the server value while city and location become null.
        val decMe = openProfile(couple.me.profile) ?: localProfile
        val user = couple.me.copy(
            name = decMe?.name ?: couple.me.name,
            city = decMe?.location?.city,
            location = decMe?.location,
        )
        // The partner has no local fallback. An unopened profile yields the generic name and a
        // null city and location.
        val decThem = openProfile(couple.partner.profile)
        val mine = decMe?.location
        val theirs = decThem?.location
        // The distance is only computed when both locations opened. If either side is missing,
        // distanceKm is null and no stale value is kept.
        val partnerCopy = couple.partner.copy(
            name = decThem?.name ?: "Your person",
            city = decThem?.location?.city,
            location = decThem?.location,
            distanceKm = if (mine != null && theirs != null) mine.distanceKm(theirs) else null,
        )

        // Each pet has its design opened before its talk. Events, the baby and both vibe sides are
        // opened with the same helpers the public API exposes.
        return couple.copy(
            me = user,
            partner = partnerCopy,
            myPet = openTalk(openDesign(couple.myPet)),
            theirPet = openTalk(openDesign(couple.theirPet)),
            recent = couple.recent.map(::openEvent),
            baby = couple.baby?.let(::openBaby),
            vibes = couple.vibes?.copy(me = couple.vibes!!.me?.let(::openVibe), partner = couple.vibes!!.partner?.let(::openVibe)),
        )
    }

    /** Open a pet's sealed design; a design that can't be opened becomes a placeholder. */
    fun openDesign(pet: PetState): PetState {
        // A pet with no sealed design isn't locked, and its existing design fields are left as
        // they are.
        val sealed = pet.sealedDesign ?: return pet.copy(isLocked = false)
        val design = openJsonOrNull<PetDesign>(PetDesign.serializer(), sealed, SealContext.DESIGN)
        return if (design != null) {
            pet.copy(design = design, isDesignKnown = true, isLocked = false)
        } else {
            // A design that fails to open still reports isDesignKnown = true with a placeholder, so
            // the UI can tell a locked design from a missing one.
            pet.copy(design = PetDesign("Shy pet"), isDesignKnown = true, isLocked = true)
        }
    }

    /** Open a pet's sealed talk. */
    fun openTalk(pet: PetState): PetState {
        // An unsealed talk clears any earlier talk. It is marked locked only when a sealed talk
        // fails to open.
        val sealed = pet.sealedTalk ?: return pet.copy(talk = null, isTalkLocked = false)
        val talk = openJsonOrNull<PetTalk>(PetTalk.serializer(), sealed, SealContext.TALK)
        return pet.copy(talk = talk, isTalkLocked = talk == null)
    }

    /** Open an event's sealed text according to its moment; other moments are returned as they are. */
    fun openEvent(event: GestureEvent): GestureEvent {
        // An event with no sealed text is returned unchanged whatever its moment, so its locked
        // flag is not touched.
        val sealed = event.sealedText ?: return event
        // This when is an expression and must cover every Moment, so adding a new moment requires
        // choosing a branch here.
        return when (event.moment) {
            Moment.VibeSet -> {
                val v = openJsonOrNull<VibeCheck>(VibeCheck.serializer(), sealed, SealContext.VIBE)
                event.copy(isTextLocked = v == null, vibe = v)
            }
            Moment.Noticed -> {
                val v = openJsonOrNull<CoupleMoment>(CoupleMoment.serializer(), sealed, SealContext.MOMENT)
                event.copy(isTextLocked = v == null, coupleMoment = v)
            }
            is Moment.Gesture -> {
                val n = openTextOrNull(sealed, SealContext.NOTE)
                event.copy(text = n, isTextLocked = n == null)
            }
            is Moment.Treat, Moment.Hug, is Moment.Question, Moment.ThumbKiss, is Moment.LetterOpened, is Moment.Game -> event
        }
    }

    /** Open each scrapbook entry's sealed body and rebuild its title from the opened body and current pet names. */
    fun openScrapbook(entries: List<ScrapbookEntry>, petNames: Map<String, String>): List<ScrapbookEntry> =
        entries.map { e ->
            var note: String? = null
            // The entry kind picks both the payload type and the context. Only the fallback branch
            // sets note, so letter and moment titles are built without one.
            val opened = when (e.kind) {
                "letter" -> {
                    val content = e.sealed?.let { openJsonOrNull<LetterContent>(LetterContent.serializer(), it, SealContext.LETTER) }
                    e.copy(letter = content, isLocked = e.sealed != null && content == null)
                }
                "moment" -> {
                    val cm = e.sealed?.let { openJsonOrNull<CoupleMoment>(CoupleMoment.serializer(), it, SealContext.MOMENT) }
                    e.copy(coupleMoment = cm, isLocked = e.sealed != null && cm == null)
                }
                else -> {
                    val sealed = e.sealed
                    if (sealed != null) {
                        val text = openTextOrNull(sealed, SealContext.NOTE)
                        // An unreadable note still feeds a readable placeholder into the title
                        // instead of null.
                        note = text ?: LOCKED_NOTE
                        e.copy(isLocked = text == null)
                    } else {
                        e
                    }
                }
            }
            // The title uses the original entry's fields plus the freshly opened moment. An
            // unknown pet id falls back to the generic pet name.
            val title = ScrapbookEntry.makeTitle(
                kind = e.kind,
                petName = petNames[e.petId] ?: "your pet",
                days = e.days,
                combo = e.combo,
                stage = e.stage,
                note = note,
                moment = opened.coupleMoment,
                souvenir = e.souvenir,
                place = e.place,
            )
            opened.copy(title = title)
        }

    /** Open a letter's sealed content. */
    fun openLetter(letter: Letter): Letter {
        // An unsealed letter clears any earlier content and is not locked.
        val sealed = letter.sealed ?: return letter.copy(content = null, isLocked = false)
        val content = openJsonOrNull<LetterContent>(LetterContent.serializer(), sealed, SealContext.LETTER)
        return letter.copy(content = content, isLocked = content == null)
    }

    /** Open all letters. */
    fun openLetters(letters: List<Letter>): List<Letter> = letters.map(::openLetter)

    /** Open one sealed couple moment. */
    fun openMoment(sealed: String): CoupleMoment? =
        openJsonOrNull<CoupleMoment>(CoupleMoment.serializer(), sealed, SealContext.MOMENT)

    /** Open one sealed diary page. */
    fun openDiary(sealed: String): DiaryPage? =
        openJsonOrNull<DiaryPage>(DiaryPage.serializer(), sealed, SealContext.DIARY)

    /** Open one sealed set of pet memories. */
    fun openMemories(sealed: String): PetMemories? =
        openJsonOrNull<PetMemories>(PetMemories.serializer(), sealed, SealContext.MEMORY)

    /** Open every diary entry's page. */
    fun openDiaryEntries(entries: List<DiaryEntry>): List<DiaryEntry> =
        entries.map { e ->
            val page = openDiary(e.sealed)
            // A diary entry is locked exactly when its page failed to open; every entry has a
            // sealed page to try.
            e.copy(page = page, isLocked = page == null)
        }

    /** Open a sealed media envelope; null if it can't be opened. */
    fun openMedia(envelope: ByteArray, context: SealContext): ByteArray? =
        try { keyring.open(envelope, context, coupleId) } catch (_: Exception) { null }

    /** Open one sealed note. */
    fun openNote(sealed: String): String? = openTextOrNull(sealed, SealContext.NOTE)

    /** Open one vibe check blob. */
    fun openVibeCheck(sealed: String): VibeCheck? = openJsonOrNull<VibeCheck>(VibeCheck.serializer(), sealed, SealContext.VIBE)

    /** Open one vibe state. */
    fun openVibe(state: VibeState): VibeState {
        val check = openVibeCheck(state.sealed)
        // The check is replaced on every call, so reopening after the key arrives clears the
        // locked flag.
        return state.copy(check = check, isLocked = check == null)
    }

    /** Open every vibe entry on a page. */
    fun openVibes(page: VibesPage): VibesPage = page.copy(
        vibes = page.vibes.map { e ->
            val check = openVibeCheck(e.sealed)
            e.copy(check = check, isLocked = check == null)
        },
    )

    /** Open the turns: decrypt each side's tile content (doodle or word); dares have none. */
    fun openTurns(day: TurnDay): TurnDay {
        // The day's format, not the entry, decides how both sides are opened.
        val kind = day.turnFormat

        // The enclosing opener is passed in explicitly as o and used for both sides.
        fun openEntry(o: CoupleOpener, e: TurnEntry?): TurnEntry? {
            if (e == null) return null
            // Drop any previously opened content before opening again.
            val cleared = e.copy(doodle = null, word = null, isLocked = false)
            val sealed = cleared.sealed ?: return cleared
            return when (kind) {
                TurnFormat.DOODLE -> {
                    val d = o.openJsonOrNull<Doodle>(Doodle.serializer(), sealed, SealContext.DOODLE)
                    cleared.copy(doodle = d, isLocked = d == null)
                }
                TurnFormat.WORD -> {
                    val w = o.openTextOrNull(sealed, SealContext.WORD)
                    cleared.copy(word = w, isLocked = w == null)
                }
                // Dares and days with no format carry no tile content, so the cleared entry is
                // returned unlocked even if it is sealed.
                TurnFormat.DARE -> cleared
                null -> cleared
            }
        }

        return day.copy(
            mine  = openEntry(this, day.mine),
            theirs = openEntry(this, day.theirs),
        )
    }

    /** Open a page of turns. */
    fun openTurnPage(page: TurnPage): TurnPage =
        page.copy(turns = page.turns.map(::openTurns))

    /**
     * A missing answer stays null. A present answer is always tried, and locked reflects only
     * whether its text opened.
     */
    private fun openAnswer(o: CoupleOpener, a: QuestionAnswer?): QuestionAnswer? {
        if (a == null) return null
        val text = o.openTextOrNull(a.sealed, SealContext.ANSWER)
        return a.copy(text = text, isLocked = text == null)
    }

    /** Decrypt each side's answer from a question day. */
    fun openAnswers(day: QuestionDay): QuestionDay = day.copy(
        mine = openAnswer(this, day.mine),
        theirs = openAnswer(this, day.theirs),
    )

    /** Open one plan: a date or an idea. */
    fun openPlan(plan: Plan): Plan = when (plan.kind) {
        // Dates and ideas share the PLAN context but decode into different types, so the kind must
        // match the payload.
        Plan.Kind.DATE -> {
            val date = openJsonOrNull<PlanDate>(PlanDate.serializer(), plan.sealed, SealContext.PLAN)
            plan.copy(date = date, isLocked = date == null)
        }
        Plan.Kind.IDEA -> {
            val idea = openJsonOrNull<PlanIdea>(PlanIdea.serializer(), plan.sealed, SealContext.PLAN)
            plan.copy(idea = idea, isLocked = idea == null)
        }
    }

    /** Open the couple's room → drawable layout; falls back to the default layout if it can't be opened. */
    fun openRoom(sealed: String?): OpenedRoom {
        // A room that was never sealed gets OpenedRoom's defaults and is not locked.
        if (sealed == null) return OpenedRoom()
        val opened = openJsonOrNull<RoomLayout>(RoomLayout.serializer(), sealed, SealContext.ROOM)
            ?: return OpenedRoom(layout = RoomLayout.default_(), locked = true)
        // Only a successfully opened layout goes through drawable. The locked fallback uses the
        // default layout.
        return OpenedRoom(layout = opened.drawable, locked = false)
    }

    /** Open a lil-one envelope; uses the fallback name when it's still sealed. */
    fun openBaby(baby: Baby): Baby {
        // The sealed info is only used for the name. On failure the placeholder name replaces any
        // name the baby already had.
        return openJsonOrNull<BabyInfo>(BabyInfo.serializer(), baby.sealed, SealContext.BABY)?.let { info ->
            baby.copy(name = info.name, isNameLocked = false)
        } ?: baby.copy(name = LOCKED_BABY_NAME, isNameLocked = true)
    }

    /** Unwrap a delivered DoubleKey (sealed to us with the couple key). Null if it can't be opened. */
    fun openDoubleKey(sealed: String, followId: String): DoubleKey? =
        try {
            // A string that doesn't decode as an envelope is turned into SealError.Malformed, so
            // it takes the same null path as a failed open.
            val envelope = Envelope.decode(sealed) ?: throw SealError.Malformed
            // The DKEY context with the couple id means only key material sealed with the couple
            // key for this couple opens here.
            val keyMaterial = keyring.open(envelope, SealContext.DKEY, coupleId)
            DoubleKey(keyMaterial, followId)
        } catch (_: SealError) { null } catch (_: DoubleKeyError) { null }

    /** Decrypt a date card with the double key. Null if the key is wrong or the envelope is corrupt. */
    fun openDateCard(sealed: String, key: DoubleKey): DateCard? =
        try { key.openCard(sealed) } catch (_: SealError) { null } catch (_: DoubleKeyError) { null }

    /** Open all plans. */
    fun openPlans(plans: List<Plan>): List<Plan> = plans.map(::openPlan)

    /**
     * LOCKED_BABY_NAME and LOCKED_NOTE are the placeholder texts shown for items that are still
     * locked.
     */
    companion object {
        const val LOCKED_BABY_NAME = "lil one"
        const val LOCKED_NOTE = "a note you can't open yet"
        const val LOCKED_PET_NAME = "Shy pet"
        const val UNKNOWN_PARTNER_NAME = "Your person"
    }
}
