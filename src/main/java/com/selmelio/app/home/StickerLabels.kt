/*
 * Builds the spoken accessibility label for a sticker from its art kind. Pet and egg stickers name
 * their owner and add a lowercased word for the pose, mood or egg. Hug and side stickers use fixed
 * strings with no name. Small private lookups map moods and gestures to string resources.
 */
package com.selmelio.app.home

import android.content.res.Resources
import androidx.annotation.StringRes
import com.selmelio.app.R
import com.selmelio.core.art.Sticker
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Mood
import java.util.Locale

fun stickerLabel(res: Resources, sticker: Sticker, mineName: String, theirName: String): String {
    // Ownership is read only from the id prefix: an id starting with "mine-" takes mineName, and
    // any other id takes theirName.
    val name = if (sticker.id.startsWith("mine-")) mineName else theirName
    // The first configured locale drives the lowercasing, so the word follows the case rules of
    // the UI language.
    val locale = res.configuration.locales[0]
    return when (val art = sticker.art) {
        is Sticker.Art.Pet ->
            stickerLabelPet(res, name, locale, art.look.fx?.let { poseWord(it) } ?: moodWord(art.look.mood))
        is Sticker.Art.Egg ->
            stickerLabelPet(res, name, locale, R.string.sticker_word_egg)
        is Sticker.Art.Hug ->
            res.getString(R.string.sticker_a11y_hug)
        is Sticker.Art.Side ->
            res.getString(R.string.sticker_a11y_side)
    }
}

/**
 * The word is lowercased before it goes into the pet template after the name.
 */
private fun stickerLabelPet(res: Resources, name: String, locale: Locale, @StringRes word: Int): String =
    res.getString(R.string.sticker_a11y_pet, name, res.getString(word).lowercase(locale))

/**
 * With no else branch, adding a Mood constant breaks compilation here until it is given a word.
 */
private fun moodWord(mood: Mood) = when (mood) {
    Mood.RADIANT -> R.string.sticker_word_radiant
    Mood.HAPPY -> R.string.sticker_word_happy
    Mood.SLEEPY -> R.string.sticker_word_sleepy
    Mood.MEH -> R.string.sticker_word_meh
    Mood.SCRUFFY -> R.string.sticker_word_scruffy
    Mood.GREMLIN -> R.string.sticker_word_gremlin
}

private fun poseWord(kind: GestureKind) = when (kind) {
    GestureKind.SMOOCH -> R.string.sticker_word_smooch
    GestureKind.FLOWERS -> R.string.sticker_word_flowers
    GestureKind.PAT -> R.string.sticker_word_pat
    GestureKind.BALLOON -> R.string.sticker_word_balloon
    GestureKind.MORNING -> R.string.sticker_word_morning
    GestureKind.NIGHT -> R.string.sticker_word_night
    else -> R.string.sticker_word_happy // other gestures fall back to the happy word
}
