/*
 * Stand-in for the backend's data store (accounts, sessions, couples, pets, events, media), which
 * can't be had here. Everything lives in memory for as long as the server runs. A couple is stored
 * once and rendered per viewer: render() builds the app's own CoupleState with the viewer as `me`
 * and `myPet`, and changed() bumps the shared asOf clock and pushes the new state to every live
 * socket of the couple. Glow, mood, levels and streak milestones come from core/rules; a streak that
 * missed one day is kept as a rescue until the end of the next (no freezes are kept).
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Combo
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DailyTally
import com.selmelio.core.model.EggTier
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Invite
import com.selmelio.core.model.Level
import com.selmelio.core.model.Partner
import com.selmelio.core.model.PartnerStatus
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.PetState
import com.selmelio.core.model.Stage
import com.selmelio.core.model.Streak
import com.selmelio.core.model.User
import com.selmelio.core.model.Wish
import com.selmelio.core.rules.BabyRules
import com.selmelio.core.rules.Rules
import com.selmelio.core.rules.projectedGlow
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64

/** One account: what sign-in, `/v1/me` and the devices endpoint keep about a person. */
class Account(val id: String, var name: String, val createdAt: Instant) {
    var timeZone: String = "UTC"
    var publicKey: String? = null
    /** Sealed PROFILE, stored verbatim. */
    var profile: String? = null
    var busyUntil: Instant? = null
    var lastSeenAt: Instant = createdAt
    val fcmTokens = LinkedHashSet<String>()
    /** Sign-in identities, e.g. `dev` or `email`, with when they were added. */
    val identities = LinkedHashMap<String, Instant>()

    fun user(): User = User(id = id, name = name, timeZone = timeZone, publicKey = publicKey, profile = profile)
}

/** An open invite code, made by [ownerId]. */
class OpenInvite(val code: String, val ownerId: String, val expiresAt: Instant)

/** An uploaded sealed blob; only members of [coupleId] may read it. */
class Media(val key: String, val kind: String, val ownerId: String, val coupleId: String?, val bytes: ByteArray)

/** Two accounts and their shared game. Pets are kept by keeper id: `pets[me]` is my pet, made by my partner. */
class Couple(val id: String, val members: List<String>, var since: Instant, val practice: Boolean, val bestie: Boolean = false) {
    val pets = HashMap<String, PetState>()
    var level = Level(0, 0, Level.needed(0))
    var sprinkles = 0
    var wishes: List<Wish> = emptyList()
    var wishDay: String? = null
    var eggs = 0
    val eggTiers = ArrayList<EggTier>()
    /** Newest first. */
    val events = ArrayList<GestureEvent>()
    /** Per (user, couple day). */
    val daily = HashMap<Pair<String, String>, DailyTally>()
    val proofs = HashMap<String, String>()
    /** Pet id -> the gear id sent beside its sealed design. */
    val designGear = HashMap<String, String>()
    var streakDays = 0
    var streakLastDay: String? = null
    /** Couple day -> who sent something that day. */
    val sentOn = HashMap<String, MutableSet<String>>()
    /** (user, Idempotency-Key) -> event id. */
    val idempotent = HashMap<Pair<String, String>, String>()
    val lastMomentAt = HashMap<String, Instant>()
    var asOf = 0.0

    fun partnerOf(userId: String): String = members.first { it != userId }
}

/** The server's whole state, guarded by synchronizing on this object. */
class World(val log: (String) -> Unit, private val wall: () -> Instant = Instant::now) {
    /** How far the server's clock runs ahead of [wall]: a test lets days pass on the server. */
    @Volatile var ahead: Duration = Duration.ZERO
    val now: () -> Instant = { wall().plus(ahead) }
    val accounts = HashMap<String, Account>()
    /** "provider:subject" -> account id. */
    val identities = HashMap<String, String>()
    val sessions = HashMap<String, String>()
    /** Lower-cased email -> (code, expiry). */
    val emailCodes = HashMap<String, Pair<String, Instant>>()
    val invites = HashMap<String, OpenInvite>()
    val couples = LinkedHashMap<String, Couple>()
    val media = HashMap<String, Media>()
    /** (metric, kind) -> count. */
    val tallies = HashMap<Pair<String, String>, Int>()
    lateinit var live: LiveHub
    /** Later endpoint groups' own state, one object per class, made on first use by [part]. */
    val parts = HashMap<Class<*>, Any>()
    /** What later endpoint groups add to each viewer's CoupleState, applied in order by [render]. */
    val decorations = ArrayList<(Couple, String, CoupleState) -> CoupleState>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(type: Class<T>, make: () -> T): T = parts.getOrPut(type, make) as T

    private val random = SecureRandom()
    private var clock = 0L

    fun token(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun nextId(prefix: String): String = prefix + "_" + token(9)

    fun randomInt(bound: Int): Int = random.nextInt(bound)

    /** The account signed in through [identity] (e.g. `dev:Ada`), made on first use. */
    fun accountFor(identity: String, provider: String, name: String): Account {
        val existing = identities[identity]?.let(accounts::get)
        if (existing != null) return existing
        val account = Account(nextId("u"), name, now())
        account.identities[provider] = account.createdAt
        accounts[account.id] = account
        identities[identity] = account.id
        log("new account ${account.id} via $provider")
        return account
    }

    fun newSession(account: Account): String = ("s_" + token()).also { sessions[it] = account.id }

    /** The couples [userId] belongs to, partner couples first, bestie couples last. */
    fun couplesOf(userId: String): List<Couple> =
        couples.values.filter { userId in it.members }.sortedBy { if (it.bestie) 2 else if (it.practice) 1 else 0 }

    /** The partner couple (or practice couple) without a bond header, else the couple with the bond's id. */
    fun coupleFor(userId: String, bond: String?): Couple? =
        if (bond.isNullOrEmpty()) couplesOf(userId).firstOrNull { !it.bestie }
        else couples[bond]?.takeIf { userId in it.members }
            ?: throw HttpError(404, "not_found", "That bond isn't there anymore.")

    /** [userId]'s unexpired invite as the app reads it, or null. */
    fun openInvite(userId: String): Invite? =
        invites.values.firstOrNull { it.ownerId == userId && it.expiresAt.isAfter(now()) }
            ?.let { Invite(it.code, INVITE_URL + it.code, it.expiresAt) }

    fun end(couple: Couple) {
        couples.remove(couple.id)
        live.closeCouple(couple.id)
        log("couple ${couple.id} ended")
    }

    /** A fresh pet for [keeperId], made by [makerId]. */
    fun newPet(keeperId: String, makerId: String, phase: PetPhase): PetState {
        val at = now()
        return PetState(
            id = nextId("p"), makerId = makerId, keeperId = keeperId,
            livesWithId = if (phase == PetPhase.MAKING) makerId else keeperId,
            isDesignKnown = false, outfit = Gear.NONE, phase = phase,
            glow = START_GLOW, glowAt = at, decayPerDay = DECAY_PER_DAY, mood = Rules.mood(START_GLOW),
            stage = if (phase == PetPhase.HATCHED) Stage.BITTY else Stage.EGGY,
            bornAt = if (phase == PetPhase.HATCHED) at else null,
        )
    }

    /** The day both partners are in: the earlier of their local dates. */
    fun coupleDay(couple: Couple, at: Instant = now()): String =
        couple.members.map { LocalDate.ofInstant(at, zone(accounts[it]?.timeZone)) }.min().toString()

    private fun zone(id: String?): ZoneId = try { ZoneId.of(id ?: "UTC") } catch (_: Exception) { ZoneId.of("UTC") }

    /** Records that [userId] sent something today; the streak grows on the first day both did. */
    fun markSent(couple: Couple, userId: String) {
        val day = coupleDay(couple)
        val who = couple.sentOn.getOrPut(day) { HashSet() }
        who += userId
        if (who.size < couple.members.size || couple.streakLastDay == day) return
        val yesterday = LocalDate.parse(day).minusDays(1).toString()
        couple.streakDays = if (couple.streakLastDay == yesterday || rescue(couple, day) != null) couple.streakDays + 1 else 1
        couple.streakLastDay = day
        Rules.milestoneSprinkles[couple.streakDays]?.let { couple.sprinkles += it }
    }

    /** One missed day is covered: the streak holds until the day after it ends, if both send something by then. */
    private fun rescue(couple: Couple, day: String): Streak.Rescue? {
        if (couple.streakDays == 0 || couple.streakLastDay != LocalDate.parse(day).minusDays(2).toString()) return null
        val until = couple.members.maxOf { LocalDate.parse(day).plusDays(1).atStartOfDay(zone(accounts[it]?.timeZone)).toInstant() }
        return Streak.Rescue(couple.streakDays, until)
    }

    /** Adds [points] to the couple's level; every fifth level reached lays an egg. */
    fun addPoints(couple: Couple, level: Level) {
        for (l in couple.level.level + 1..level.level) if (l % 5 == 0) { couple.eggs += 1; couple.eggTiers += EggTier.PLAIN }
        couple.level = level
    }

    /** Today's wishes: two gesture kinds drawn once per couple day. */
    private fun refreshWishes(couple: Couple) {
        val day = coupleDay(couple)
        if (couple.wishDay == day) return
        couple.wishDay = day
        val kinds = GestureKind.entries.shuffled(java.util.Random(random.nextLong())).take(2)
        couple.wishes = kinds.map { Wish(nextId("w"), it.raw, "A ${it.raw}, please!", WISH_GLOW, false) }
    }

    /** The couple as [viewerId] sees it. */
    fun render(couple: Couple, viewerId: String): CoupleState {
        val at = now()
        refreshWishes(couple)
        val partnerId = couple.partnerOf(viewerId)
        val me = accounts.getValue(viewerId)
        val them = accounts.getValue(partnerId)
        val day = coupleDay(couple, at)
        val yesterday = LocalDate.parse(day).minusDays(1).toString()
        val latest = couple.events.firstOrNull()
        val rescue = rescue(couple, day)
        val state = CoupleState(
            id = couple.id,
            since = couple.since,
            me = me.user(),
            partner = Partner(
                id = them.id, name = them.name, timeZone = them.timeZone, publicKey = them.publicKey,
                profile = them.profile, proof = couple.proofs[partnerId], online = live.isOnline(partnerId, couple.id),
                status = statusOf(them, at), lastSeenAt = them.lastSeenAt,
            ),
            myPet = pet(couple, viewerId, at),
            theirPet = pet(couple, partnerId, at),
            streak = Streak(
                days = if (couple.streakLastDay == day || couple.streakLastDay == yesterday || rescue != null) couple.streakDays else 0,
                freezes = 0, lastDay = couple.streakLastDay,
                atRisk = couple.streakLastDay == yesterday && couple.streakDays > 0, rescue = rescue,
            ),
            level = couple.level,
            sprinkles = couple.sprinkles,
            wishes = couple.wishes,
            combo = latest?.takeIf { Duration.between(it.createdAt, at).seconds < Rules.comboWindow }
                ?.let { Combo(it.combo, it.createdAt.plusSeconds(Rules.comboWindow)) },
            eggs = couple.eggs,
            recent = couple.events.take(RECENT),
            daily = couple.daily[viewerId to day] ?: DailyTally(0, 0),
            asOf = couple.asOf,
            eggTiers = couple.eggTiers.toList(),
            practice = couple.practice,
        )
        return decorations.fold(state) { s, decorate -> decorate(couple, viewerId, s) }
    }

    /** The stored pet with its mood and stage as of [at]. */
    private fun pet(couple: Couple, keeperId: String, at: Instant): PetState {
        val pet = couple.pets.getValue(keeperId)
        val days = pet.bornAt?.let { Duration.between(it, at).toDays().toInt() }
        return pet.copy(
            mood = Rules.mood(projectedGlow(pet, at)),
            stage = if (pet.phase == PetPhase.HATCHED && days != null) BabyRules.stage(days) else pet.stage,
        )
    }

    private fun statusOf(account: Account, at: Instant): PartnerStatus {
        if (account.busyUntil?.isAfter(at) == true) return PartnerStatus.BUSY
        val hour = at.atZone(zone(account.timeZone)).hour
        return if (hour >= 23 || hour < 7) PartnerStatus.ASLEEP else PartnerStatus.AWAKE
    }

    /** Something in [couple] changed: a newer asOf, and the new state to every live socket. */
    fun changed(couple: Couple) {
        clock += 1
        couple.asOf = clock.toDouble()
        live.pushState(couple)
    }

    companion object {
        /** The stand-in's pets start at this glow and lose [DECAY_PER_DAY] a day. */
        const val START_GLOW = 80.0
        const val DECAY_PER_DAY = 12.0
        const val WISH_GLOW = 10
        const val RECENT = 20
        /** The invite link's address; the app adds its own key fragment. */
        const val INVITE_URL = "https://kindred.example/i/"
    }
}
