/*
 * Turns diary data into display strings: the name a pet is shown under and the label for a page's
 * day. Both functions are pure, and the caller passes in the localised fallback words. The only
 * text this object picks itself is the date pattern.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.PetState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The words the diary prints, as pure functions.
 */
object DiaryWords {

    /** The pet's own name when it has one; otherwise [yourPet] for the pet at home, or
     *  [partnersPet] of [partner] for the partner's pet. */
    fun name(
        pet: PetState,
        home: Boolean,
        partner: String,
        yourPet: String,
        partnersPet: (String) -> String
    ): String {
        // Trimming makes a name of only spaces count as no name, so the fallback is used.
        val own = pet.design.name.trim()
        return when {
            own.isNotEmpty() -> own
            home -> yourPet
            else -> partnersPet(partner)
        }
    }

    /**
     * The day as the reader sees [day]: yesterday's lands as [yesterday], anything else
     * as a weekday and date ("Mon 30 Jun"). A day that cannot be read shows as itself
     * rather than as a wrong day dressed up.
     */
    fun date(
        day: String,
        today: String,
        yesterday: String,
        locale: Locale = Locale.getDefault()
    ): String {
        // If today cannot be stepped back, adding gives null, no day matches, and formatting goes
        // on.
        if (GregorianDay.adding(-1, today) == day) return yesterday
        // A day that parts cannot read is shown as given.
        val p = GregorianDay.parts(day) ?: return day
        // Weekday and month names follow locale, which defaults to the device's locale.
        val pattern = DateTimeFormatter.ofPattern("EEE d MMM", locale)
        return LocalDate.of(p.year, p.month, p.day).format(pattern)
    }
}
