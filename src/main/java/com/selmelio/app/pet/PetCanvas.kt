/*
 * Draws one pet on a plain canvas for the home cards: the look is drawn by core.art drawPet in the
 * given mood, bobbing with a shared clock while animated, with an optional label over its feet.
 */
package com.selmelio.app.pet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Mood

/** The moods a pet canvas can show, each drawn with its [Mood]. */
enum class PetMood(val mood: Mood) {
    Happy(Mood.HAPPY),
    Sleeping(Mood.SLEEPY),
}

/**
 * Draws [look] in [mood]. While [animated], the pet moves with [animValue] (seconds); otherwise it
 * holds still at time 0. A non-null [pointsLabel] shows at the bottom centre.
 */
@Composable
fun PetCanvas(
    look: PetLook,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    mood: PetMood = PetMood.Happy,
    animValue: State<Double>,
    pointsLabel: String? = null,
) {
    val shown = look.copy(mood = mood.mood)
    Box(modifier, contentAlignment = Alignment.BottomCenter) {
        Canvas(Modifier.fillMaxSize()) {
            // The clock is read here, in the draw phase, so each frame redraws without recomposing.
            drawPet(shown, if (animated) animValue.value else 0.0, calm = !animated)
        }
        if (pointsLabel != null) Text(pointsLabel, style = MaterialTheme.typography.labelSmall)
    }
}
