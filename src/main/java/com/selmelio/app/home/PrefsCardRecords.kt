/*
 * Stores per-user Glow Up and Streak records as pipe-delimited strings, keyed by user plus pet or
 * couple id. Reads split the string and rebuild a record, falling back to a default record when
 * the key is missing or parsing fails in any way. Writes serialize the same layout. Every read,
 * save and clear holds one private lock.
 */
package com.selmelio.app.home

import android.content.Context
import com.selmelio.core.rules.GlowUp
import com.selmelio.core.rules.StreakCard
import java.time.Instant

/**
 * The two Glow Up stamps + the Streak record, persisted as small encoded strings.
 *
 * A corrupt blob reads as an empty record. Signed-out writes are suppressed.
 */
class PrefsCardRecords(
    context: Context,
    private val signedIn: () -> Boolean = { true },
) : CardRecords {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    private val lock = Any()

    override fun glowUp(
        userId: String,
        petId: String,
    ): GlowUp.Record =
        synchronized(lock) {
            prefs
                .getString("glowup:$userId:$petId", null)
                ?.split("|")
                ?.let {
                    // Any failure here yields a default record: a missing field, or a stamp that
                    // Instant.parse rejects.
                    runCatching {
                        GlowUp.Record(
                            lastGremlinAt = it[0].instant(),
                            doneRescueAt = it[1].instant(),
                        )
                    }.getOrNull()
                } ?: GlowUp.Record()
        }

    override fun saveGlowUp(
        userId: String,
        petId: String,
        record: GlowUp.Record,
    ) {
        synchronized(lock) {
            // The signed-in check runs inside the lock, so a suppressed save leaves the stored
            // value unchanged.
            if (!signedIn()) return
            prefs
                .edit()
                .putString(
                    "glowup:$userId:$petId",
                    "${record.lastGremlinAt ?: ""}|${record.doneRescueAt ?: ""}",
                ).apply()
        }
    }

    override fun streak(
        userId: String,
        coupleId: String,
    ): StreakCard.Record =
        synchronized(lock) {
            prefs
                .getString("streak:$userId:$coupleId", null)
                ?.split("|")
                ?.let { parts ->
                    runCatching {
                        // The layout is flag|ids: "1|3,5" reads as sawRescue true with offered {3,
                        // 5}, and "0|" gives an empty set. A flag other than 0 or 1 fails the
                        // parse.
                        StreakCard.Record(
                            offered = parts[1].split(",").filter { it.isNotEmpty() }.map { it.toInt() }.toSet(),
                            sawRescue =
                                when (parts[0]) {
                                    "1" -> true
                                    "0" -> false
                                    else -> error("bad")
                                },
                        )
                    }.getOrNull()
                } ?: StreakCard.Record()
        }

    override fun saveStreak(
        userId: String,
        coupleId: String,
        record: StreakCard.Record,
    ) {
        synchronized(lock) {
            if (!signedIn()) return
            prefs
                .edit()
                .putString(
                    "streak:$userId:$coupleId",
                    "${if (record.sawRescue) "1" else "0"}|${record.offered.sorted().joinToString(",")}",
                ).apply()
        }
    }

    override fun clear() {
        // Clear ignores signedIn and wipes every key in the file, for all users.
        synchronized(lock) { prefs.edit().clear().apply() }
    }

    // An empty field reads as null; other text goes to Instant.parse, whose exceptions the
    // callers' runCatching absorbs.
    private fun String.instant(): Instant? = takeIf { it.isNotEmpty() }?.let(Instant::parse)

    companion object {
        const val FILE = "selmelio.cards"
    }
}
