/*
 * Builds the celebration stacked on one day from today's countdowns and recently saved moments.
 * pick narrows the countdowns through PlanSchedule.today and chooses one anniversary, birthday and
 * visit. It checks for a recent together moment, then derives the ordered scenes, a title joined
 * with " + ", the leading scene's emoji, and the anniversary's count and unit. The keepsake getter
 * turns the result into a CoupleMoment only when keepsakeDue is true. Only now and zone default to
 * the system clock and zone.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.CoupleMoment
import com.selmelio.core.model.graphemeClusters
import com.selmelio.core.model.PlanDate.DateType
import java.time.Instant
import java.time.ZoneId

/**
 * What THIS particular day is stacked with. [PlanSchedule] decides which countdowns fall on today;
 * this stacks the day's applicable events into props, one [Scene] each.
 *
 * Pure plain data: the view maps [Scene] to a prop, and [keepsake] is the day as a moment to remember
 * when [keepsakeDue].
 */
data class DayScene(
    /** The scene pieces, ordered reunion → anniversary → birthday. */
    val scenes: List<Scene>,
    val title: String,
    val emoji: String,
    val count: Int?,
    val unit: CountdownUnit?,
    /** Should this day be remembered as a keepsake? True unless it's only an ongoing "together again"
     *  (a reunion from a recent together moment, with no planned visit today). */
    val keepsakeDue: Boolean,
) {
    /** The headline piece — the top of the stack (reunion wins a crowded day). */
    val props: Scene get() = scenes.first()

    /** The kinds of event a day can stack, in display order. */
    enum class Scene(val raw: String) { REUNION("reunion"), ANNIVERSARY("anniversary"), BIRTHDAY("birthday") }

    /** This day as a keepsake candidate, its title cut to [TITLE_MAX] grapheme clusters. Null when not due. */
    val keepsake: CoupleMoment?
        get() = if (!keepsakeDue) null else CoupleMoment(
            type = "day", scene = props.raw, emoji = emoji,
            dayTitle = graphemeClusters(title).take(TITLE_MAX).joinToString(""),
            count = count, unit = unit?.let { if (it == CountdownUnit.YEARS) "years" else "days" },
        )

    companion object {
        // The keepsake getter cuts by grapheme clusters, so a multi-code-point emoji is never
        // split at the limit.
        const val TITLE_MAX = 80

        /**
         * Pick today's stacked scene, or null on a plain day. [countdowns] are narrowed to today's by
         * [PlanSchedule.today]; [moments] pairs each saved moment with its hit time. Pure.
         */
        fun pick(
            countdowns: List<Countdown>,
            moments: List<Pair<CoupleMoment, Instant>>,
            now: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): DayScene? {
            val today = PlanSchedule.today(countdowns, now, zone)
            val anniversaries = today.filter { it.type == DateType.ANNIVERSARY }
            // Highest count wins; on a tie the later one does.
            var best: Countdown? = null
            // A null count compares as 0, so counts 3, 5, 5 leave best on the third countdown.
            for (d in anniversaries) if (best == null || (d.count ?: 0) >= (best.count ?: 0)) best = d
            // A counted yearly anniversary is preferred over any other.
            val anniversary = anniversaries.firstOrNull { it.unit == CountdownUnit.YEARS && it.count != null }
                ?: best ?: anniversaries.firstOrNull()
            val birthday = today.firstOrNull { it.type == DateType.BIRTHDAY }
            val visit = today.firstOrNull { it.type == DateType.VISIT }
            // A together moment hit within the last 24 hours counts as reuniting again.
            val again = moments.any { (m, at) ->
                val ago = now.toEpochMilli() - at.toEpochMilli()
                // ago >= 0 rejects moments stamped after now, and the strict bound excludes a
                // moment exactly 24 hours old.
                m.isTogether && ago >= 0 && ago < 86_400_000L
            }
            val order = listOf(Scene.REUNION, Scene.ANNIVERSARY, Scene.BIRTHDAY)
            // Filtering the fixed order keeps scenes in reunion, anniversary, birthday order
            // however the countdowns arrived.
            val scenes = order.filter {
                when (it) {
                    // A reunion needs either a planned visit today or a recent together moment.
                    Scene.REUNION -> visit != null || again
                    Scene.ANNIVERSARY -> anniversary != null
                    Scene.BIRTHDAY -> birthday != null
                }
            }
            if (scenes.isEmpty()) return null                                   // a plain day → no scene
            // Only this anniversary supplies the title's count and the result's count and unit, so
            // both stay null when no anniversary scene is shown.
            val headAnniv = anniversary?.takeIf { Scene.ANNIVERSARY in scenes }
            val title = scenes.map { if (it == Scene.REUNION) "together again" else if (it == Scene.ANNIVERSARY)
                headAnniv?.let { d ->
                    val c = d.count; val u = d.unit
                    // With count 1 and YEARS this gives "happy 1 year". With count 100 and any
                    // other unit it gives "happy 100 days". A missing count or unit gives "happy
                    // anniversary".
                    if (c != null && u != null) "happy $c ${if (u == CountdownUnit.YEARS) "year${if (c == 1) "" else "s"}" else "days"}" else "happy anniversary"
                } ?: "happy anniversary" else "bday!!" }.joinToString(" + ")
            // The emoji comes from this countdown. A reunion known only from a recent moment
            // leaves it null, so the result falls back to 💞.
            val lead = when (scenes.first()) {
                Scene.REUNION -> visit; Scene.ANNIVERSARY -> anniversary; Scene.BIRTHDAY -> birthday
            }
            // A reunion with no planned visit is only a live truth, not an event, so it isn't due as a keepsake.
            val ongoingTogether = scenes == listOf(Scene.REUNION) && visit == null
            // keepsakeDue is false only for a reunion-only day without a visit.
            return DayScene(scenes, title, lead?.emoji ?: "💞", headAnniv?.count, headAnniv?.unit, keepsakeDue = !ongoingTogether)
        }
    }
}
