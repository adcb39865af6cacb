/*
 * Builds a diary page from a day's facts on the device, with every template choice driven by one
 * hash of the pet id and day, so a page depends only on its facts. write picks an opener from the
 * main trait and a closer from the side trait, and asks factLines for event lines in a fixed
 * priority order, keeping at most two. When nothing happened, it uses a line recalling an earlier
 * memory, or a quiet line if there is no such memory. The page is then shortened line by line
 * until it fits 280 grapheme clusters.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Branch
import com.selmelio.core.model.DiaryPage
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetMemory
import com.selmelio.core.model.Stage
import com.selmelio.core.model.graphemeClusters

/**
 * On-device diary writer. It turns a page's own structured facts into a short
 * templated page: an opener, up to two fact lines and a closer.
 */
object TemplateDiaryWriter {
    /** Singular, plural display names per gesture. */
    private val names: Map<GestureKind, Pair<String, String>> = mapOf(
        GestureKind.POKE to ("poke" to "pokes"),
        GestureKind.SMOOCH to ("smooch" to "smooches"),
        GestureKind.FLOWERS to ("bunch of flowers" to "bunches of flowers"),
        GestureKind.PAT to ("head pat" to "head pats"),
        GestureKind.SQUEEZE to ("squeeze" to "squeezes"),
        GestureKind.MORNING to ("good morning" to "good mornings"),
        GestureKind.NOTE to ("love note" to "love notes"),
        GestureKind.BALLOON to ("balloon" to "balloons"),
        GestureKind.WAVE to ("hiii" to "hiiis"),
        GestureKind.NIGHT to ("nighty night" to "nighty nights"),
        GestureKind.HIGHFIVE to ("high five" to "high fives"),
    )

    // ---- Verse banks ----------------------------------------------------------------

    private val grew = listOf("I grew into a {stage} today!", "Big news: I am a {stage} now.")
    private val question = listOf("We opened the day's question together.", "Your answers met in the middle today.")
    private val letter = listOf("{n} sealed letter opened. Soft hearts.", "A letter opened and the room went quiet and warm.")
    /**
     * {moment} is filled with the phrase from momentNoun, so these read as "Today held a
     * birthday."
     */
    private val momentLines = listOf("Today held {moment}. I felt it.", "I was there for {moment}.")
    private val gestureLines = listOf("I got {n} {gesture} and wiggled every time.", "{n} {gesture} came my way. Cozy.")
    private val hugLines = listOf("You two shared a big hug and I felt it too.", "There was a hug today. A real squishy one.")
    private val moodLines = listOf("You both told me how you feel. I listened with both ears.", "Feelings were shared today, and I held them gently.")
    /**
     * factLines looks moods up with getValue, so every Mood needs an entry here or writing the
     * page throws.
     */
    private val glowLines: Map<Mood, List<String>> = mapOf(
        Mood.RADIANT to listOf("I am glowing like a little lamp.", "Radiant! I could light the whole room."),
        Mood.HAPPY to listOf("I feel happy and full of sparkle.", "A happy kind of day for me."),
        Mood.SLEEPY to listOf("I got sleepy and curled up for a snooze.", "A snoozy day, all warm and cozy."),
        Mood.MEH to listOf("I felt a little meh, and that is okay.", "A quiet, meh sort of day."),
        Mood.SCRUFFY to listOf("My fur got a bit scruffy. A cuddle would help!", "A little scruffy today, still yours."),
        Mood.GREMLIN to listOf("Gremlin mode, but a cute one. Hugs still work.", "I got a bit gremlin-y. I am still your pet."),
    )

    /**
     * Used only when there are no fact lines and no earlier memory to recall; bit 16 of the hash
     * picks between the two.
     */
    private val quiet = listOf("Not much happened. I watched the light move across the floor.", "A calm day. I hummed to myself and waited.")

    // Callbacks: only reference a memory when THIS page has nothing fresher to say.
    private val callbacks: Map<PetMemory.Kind, List<String>> = mapOf(
        PetMemory.Kind.HATCHED to listOf("Remember the day I hatched? I do.", "I still think about hatching. So cozy."),
        PetMemory.Kind.EVOLVED to listOf("Remember when I became a {stage}? I do.", "Being a {stage} still makes me proud."),
        PetMemory.Kind.BRANCH to listOf("Remember when I became a {branch}? I do.", "Being a {branch} still makes me wiggle."),
        PetMemory.Kind.FIRST_HUG to listOf("Remember our first big hug? I do.", "I can still feel that first big hug."),
        PetMemory.Kind.RALLY_RECORD to listOf("Remember that ×{n} rally? I do.", "I still dream about that ×{n} rally."),
        PetMemory.Kind.STREAK to listOf("Remember {n} days in a row? I do.", "{n} days in a row. I still smile about it."),
        PetMemory.Kind.REUNION to listOf("Remember being together again after {n} days? I do.", "Together again after {n} days. I still glow."),
        PetMemory.Kind.FIRST_LETTER to listOf("Remember the first sealed letter? I do.", "I still think about that first letter."),
        PetMemory.Kind.FIRST_NOTE to listOf("Remember the first love note? I do.", "That first love note still makes me blush."),
        PetMemory.Kind.FIRST_PHOTO to listOf("Remember our first photo? I do.", "I still peek at our first photo."),
    )

    /**
     * Each trait needs exactly three openers, because write indexes this list with h % 3.
     */
    private val openers: Map<Trait, List<String>> = mapOf(
        Trait.CHEEKY to listOf("Hehe, dear diary!", "Psst, diary, guess what.", "Diary, I was a little rascal."),
        Trait.DREAMY to listOf("Dear diary, I floated through today.", "Diary, I watched the clouds in my head.", "Hello diary, what a dreamy one."),
        Trait.CLINGY to listOf("Dear diary, I stayed super close.", "Diary, I could not stop snuggling the screen.", "Hi diary, I held on tight today."),
        Trait.DRAMATIC to listOf("Dear diary, behold: today!", "Oh diary, what a day it was!", "Diary, gather round for the news."),
        Trait.SLEEPY to listOf("Dear diary, *yawn*.", "Diary, I wrote this half asleep.", "Hi diary, mmm, so cozy."),
        Trait.SNACKY to listOf("Dear diary, I thought about snacks.", "Diary, my tummy is writing this.", "Hi diary, crumbs everywhere."),
        Trait.SUNNY to listOf("Dear diary, good vibes only!", "Diary, the sun was in my heart.", "Hi diary, what a bright day."),
        Trait.SHY to listOf("Dear diary, hi, um.", "Diary, I whispered this one.", "Hello diary, a tiny hello."),
    )

    /**
     * Each trait needs three closers as well; the index comes from hash bits shifted by 8, so the
     * closer is picked independently of the opener.
     */
    private val closers: Map<Trait, List<String>> = mapOf(
        Trait.CHEEKY to listOf("Tomorrow I will be extra cheeky.", "Hehe, bye for now.", "Do not tell anyone I wrote this."),
        Trait.DREAMY to listOf("Off to dream about you both.", "Goodnight, little cloud.", "I will float back tomorrow."),
        Trait.CLINGY to listOf("Please keep me close tomorrow.", "Stay near, okay?", "I love you both so much."),
        Trait.DRAMATIC to listOf("Until tomorrow, my darlings!", "The end. Applause, please.", "What a story. More soon!"),
        Trait.SLEEPY to listOf("Zzz, more tomorrow.", "Time for a nap. Night night.", "Eyes closing now."),
        Trait.SNACKY to listOf("Now, about a snack.", "Tomorrow: treats, I hope.", "Yum. Goodnight."),
        Trait.SUNNY to listOf("Tomorrow will be bright too!", "Smiling as I sign off.", "Love and sunshine!"),
        Trait.SHY to listOf("That is all. Bye, quietly.", "Thank you for reading, softly.", "Tucking this page away."),
    )

    /**
     * Pages differ by pet and day, but rewriting the same day from the same facts gives the same
     * text.
     */
    fun write(facts: DiaryFacts): DiaryPage {
        // Pet id and day are joined with no separator before hashing.
        val h = fnv1a32(facts.petId + facts.day)
        val opener = openers.getValue(facts.personality.main)[(h % 3).toInt()]
        val closer = closers.getValue(facts.personality.side)[((h shr 8) % 3).toInt()]

        // factLines returns lines in priority order (growth, question, letters, moment, gesture,
        // hug, moods, glow), so take(2) keeps the two most important events.
        var lines = factLines(facts, h).take(2)
        if (lines.isEmpty()) {
            val callback = callbackLine(facts, h)
            // A callback and a quiet line both appear only when the day has no fact lines, so the
            // page never mixes fresh events with old memories.
            lines = listOf(callback ?: quiet[((h shr 16) and 1L).toInt()])
        }

        var text = build(opener, lines, closer)
        // Drop fact lines from the end until the page fits in 280 grapheme clusters.
        while (graphemeClusters(text).size > 280 && lines.size > 1) {
            lines = lines.dropLast(1)
            text = build(opener, lines, closer)
        }
        return DiaryPage(day = facts.day, text = text, writer = DiaryPage.Writer.TEMPLATE)
    }

    private fun build(opener: String, lines: List<String>, closer: String) =
        (listOf(opener) + lines + listOf(closer)).joinToString(" ")

    // ---- Fact lines -----------------------------------------------------------------

    private fun factLines(f: DiaryFacts, h: Long): List<String> {
        // Each pick reads a different hash bit: the first line added uses bit 16, the second bit
        // 17, and so on. For example, if bit 16 is 1 and bit 17 is 0, the first line is variant 1
        // and the second is variant 0.
        val out = mutableListOf<String>()
        fun pick(bank: List<String>, vars: Map<String, String> = emptyMap()) {
            val idx = ((h shr (16 + out.size)) and 1L).toInt()
            var s = bank[idx]
            // A placeholder with no matching key is left as literal text.
            for ((k, v) in vars) s = s.replace("{$k}", v)
            out.add(s)
        }

        f.grewTo?.let { stage -> pick(grew, mapOf("stage" to stage.title)) }
        if (f.questionRevealed) pick(question)
        if (f.lettersOpened > 0) pick(letter, mapOf("n" to f.lettersOpened.toString()))
        // Only the first moment is mentioned, even if the day had several.
        f.moments.firstOrNull()?.let { moment ->
            pick(momentLines, mapOf("moment" to momentNoun(moment)))
        }
        // Example: five smooches give "5 smooches", and one bunch of flowers gives "1 bunch of
        // flowers".
        topGesture(f)?.let { (kind, count) ->
            pick(gestureLines, mapOf("n" to count.toString(), "gesture" to gestureName(kind, count)))
        }
        if (f.hugs > 0) pick(hugLines)
        if (f.moods.isNotEmpty()) pick(moodLines)
        f.glow?.let { pick(glowLines.getValue(it)) }
        return out
    }

    /**
     * Walks GestureKind in declaration order and keeps a kind only if its count is strictly
     * higher. On a tie, such as POKE 3 and SMOOCH 3, the earlier kind (POKE) wins. Zero or missing
     * counts never count, so a day with no gestures returns null.
     */
    private fun topGesture(f: DiaryFacts): Pair<GestureKind, Int>? {
        var best: Pair<GestureKind, Int>? = null
        for (kind in GestureKind.entries) {
            val n = f.gestures[kind] ?: 0
            if (n > 0 && n > (best?.second ?: 0)) best = kind to n
        }
        return best
    }

    /**
     * Moment keys not listed here fall back to the generic "a little moment".
     */
    private fun momentNoun(moment: String): String = when (moment) {
        "together" -> "a together day"
        "anniversary" -> "an anniversary"
        "birthday" -> "a birthday"
        "reunion" -> "a reunion"
        else -> "a little moment"
    }

    private fun gestureName(kind: GestureKind, n: Int): String {
        // A kind with no entry in names is shown as "tap" or "taps".
        val (singular, plural) = names[kind] ?: ("tap" to "taps")
        return if (n == 1) singular else plural
    }

    // ---- Callback -------------------------------------------------------------------

    private fun callbackLine(f: DiaryFacts, h: Long): String? {
        // Only memories with a known kind and a day before the page's day are eligible. Sorting by
        // PetMemory.order first makes the index below point to the same memory no matter what
        // order the list arrived in.
        val past = f.memories.filter { it.known != null && it.day < f.day }.sortedWith(PetMemory.order)
        if (past.isEmpty()) return null
        // Example: with three eligible memories, h % 3 picks index 0, 1 or 2 of the sorted list.
        val chosen = past[(h % past.size).toInt()]
        val kind = chosen.known!!
        // Uses the same bit 16 as the quiet line and the first fact pick.
        val line = callbacks.getValue(kind)[((h shr 16) and 1L).toInt()]
        // n is read as a Stage or Branch ordinal; a null or out-of-range value gives "a bigger
        // pet", and {n} becomes 0 when n is null. Templates without a placeholder pass through
        // unchanged.
        return line
            .replace("{stage}", chosen.n?.let { Stage.entries.getOrNull(it)?.title } ?: "a bigger pet")
            .replace("{branch}", chosen.n?.let { Branch.entries.getOrNull(it)?.title } ?: "a bigger pet")
            .replace("{n}", (chosen.n ?: 0).toString())
    }
}
