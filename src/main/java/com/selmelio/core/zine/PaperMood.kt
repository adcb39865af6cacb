/*
 * Lists the two faces a paper figure can wear, each tied to the model mood it stands for.
 */
package com.selmelio.core.zine

import com.selmelio.core.model.Mood

/** Which face a figure carries on the paper, mapped to its [Mood]. */
enum class PaperMood(val mood: Mood) {
    RADIANT(Mood.RADIANT),
    GREMLIN(Mood.GREMLIN),
}
