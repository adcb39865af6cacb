package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SheetAddButton
import com.selmelio.core.model.Plan
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Ideas-jar sheet: an add button, a pull button, and the card for the idea pulled from the jar. */
@Composable
internal fun JarSheet(
    ui: PlanUi,
    reducedMotion: Boolean,
    onPull: (Plan, Boolean) -> Unit,
) {
    // Id of the last pulled idea, so the next pull doesn't deal it again. Empty = none.
    var lastId by rememberSaveable { mutableStateOf("") }
    // Id of the idea on the pull card. Empty = nothing pulled.
    var pulledId by rememberSaveable { mutableStateOf("") }
    var shaking by remember { mutableStateOf(false) }
    var addOpen by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Vertical kick and tilt of the jar while it shakes.
    val shift = remember { Animatable(0f) }
    val angle = remember { Animatable(0f) }
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val diceRandom = remember { Random.Default }
    val addLabel = "Add an idea"

    // Picks an idea other than the last one. With reduced motion the card shows at
    // once; otherwise the jar shakes first and the card lands when the shake settles.
    fun pull() {
        // An empty lastId is passed as null. If pickIdea returns null, the pull does nothing, so
        // lastId and the card stay as they were.
        val pick = pickIdea(ui.todo, lastId.ifEmpty { null }, diceRandom) ?: return
        lastId = pick.id
        if (reducedMotion) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            pulledId = pick.id
            return
        }
        shaking = true
        scope.launch {
            // coroutineScope suspends until both child animations finish, so the card appears only
            // after the kick and tilt, which run side by side, have both returned to 0.
            coroutineScope {
                launch {
                    shift.animateTo(-1f)
                    shift.animateTo(0f)
                }
                launch {
                    angle.animateTo(1f)
                    angle.animateTo(0f)
                }
            }
            pulledId = pick.id
            shaking = false
        }
    }

    val pulled = ui.todo.find { it.id == pulledId }

    Column(Modifier.fillMaxSize()) {
        // Opening the add form clears any search.
        SheetAddButton(
            addLabel,
            {
                query = ""
                addOpen = true
            },
            Modifier.testTag("jar_add"),
        )
        // Off while the jar shakes, so a second pull cannot start mid-shake.
        PillButton(stringResource(R.string.jar_pull), { pull() }, Modifier.testTag("jar_pull"), enabled = !shaking)

        Box(Modifier.fillMaxSize()) {
            if (pulled != null) {
                PullCard(
                    plan = pulled,
                    onDone = { ideaWasReal ->
                        if (ideaWasReal) onPull(pulled, true)
                        pulledId = ""
                    },
                )
            }
        }
    }
}
