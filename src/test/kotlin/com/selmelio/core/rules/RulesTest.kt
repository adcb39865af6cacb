/*
 * Pins Rules' glow-to-mood thresholds, the combo multiplier curve and gesture points at chosen
 * boundary values.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    @Test
    fun glowMapsToMoodAtItsThresholds() {
        assertEquals(Mood.RADIANT, Rules.mood(90.0))
        // 89.9 falls to HAPPY, so RADIANT starts at 90 inclusive.
        assertEquals(Mood.HAPPY, Rules.mood(89.9))
        assertEquals(Mood.SCRUFFY, Rules.mood(15.0))
        assertEquals(Mood.GREMLIN, Rules.mood(-3.0))
        assertEquals(65.0, Rules.floor(Mood.HAPPY), 0.0)
    }

    @Test
    fun comboCurveAndGesturePoints() {
        assertEquals(1.0, Rules.comboMultiplier(0), 0.0)
        assertEquals(2.0, Rules.comboMultiplier(5), 0.0)
        assertEquals(3.0, Rules.comboMultiplier(40), 0.0)
        assertEquals(6.0, Rules.points("squeeze")!!, 0.0)
        // A gesture name Rules does not know gets null, not zero points.
        assertNull(Rules.points("shove"))
    }
}
