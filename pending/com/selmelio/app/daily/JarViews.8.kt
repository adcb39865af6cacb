/*
 * Renders the jar sheet body from a PlanUi state: a jar drawing moved by animation values the
 * caller owns and drives, a pull button, an empty-state spinner or note, and separate lists of
 * pending and done plans. This code only reads the rotation, offset and pulling state. Tapping any
 * row writes its plan id into editedId and then raises showEdit, both held by the caller.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.model.Plan
import java.time.ZoneId
import java.util.Locale

// Scrollable content of the jar sheet: the swaying jar, the pull button and both idea lists.
@Composable
internal fun JarSheetContent(
    modifier: Modifier, ui: PlanUi, rotation: Animatable<Float, AnimationVector1D>,
    offsetDp: Animatable<Float, AnimationVector1D>, pulling: MutableState<Boolean>,
    practice: Boolean, zone: ZoneId, locale: Locale,
    editedId: MutableState<String?>, showEdit: MutableState<Boolean>, onPull: () -> Unit,
) {
    val dl = 150.dp
    // Pulling needs at least one pending plan, and the button also stays disabled while pulling is
    // true, so a second pull cannot start mid-animation.
    val canPull = ui.todo.isNotEmpty()
    // The spinner or note shows only when both lists are empty; with only done plans, the "did"
    // list renders and the button is just disabled.
    val empty = ui.todo.isEmpty() && ui.done.isEmpty()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Animatable values are read inside the graphicsLayer block, so each animation frame
        // updates only the layer and does not recompose the column.
        JarArt(ui.todo.size, dl, Modifier.padding(top = 6.dp).graphicsLayer {
            transformOrigin = TransformOrigin(0.5f, 1f) // sway from the jar's base
            rotationZ = rotation.value
            // offsetDp holds dp units, converted with the layer's density; for example, 10 becomes
            // 20 px at density 2.
            translationX = offsetDp.value.dp.toPx()
        })
        PillButton(stringResource(com.selmelio.app.R.string.jar_pull), onPull, Modifier.testTag("jar_pull"),
            Color(0xFFFFD23F), enabled = canPull && !pulling.value)
        // nothing in the jar yet: a spinner while loading, otherwise a note
        if (empty) {
            // The spinner has no visible text, so the loading string is attached as its content
            // description for accessibility services.
            if (!ui.loaded) {
                val loading = stringResource(com.selmelio.app.R.string.loading)
                InkSpinner(28.dp, modifier = Modifier.semantics { contentDescription = loading })
            } else {
                InkText(stringResource(if (practice) com.selmelio.app.R.string.practice_for_your_person else com.selmelio.app.R.string.jar_empty_note),
                    SelmelioType.hand(24f).copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
            }
        }
        if (ui.todo.isNotEmpty()) IdeaList(title = stringResource(com.selmelio.app.R.string.jar_in), plans = ui.todo, zone = zone, locale = locale, practice = practice) {
            // The id is set before showEdit so the edit view already has its target when it opens;
            // both lists share this handler.
            editedId.value = it.id; showEdit.value = true
        }
        if (ui.done.isNotEmpty()) IdeaList(title = stringResource(com.selmelio.app.R.string.jar_did), plans = ui.done, zone = zone, locale = locale, practice = practice) {
            editedId.value = it.id; showEdit.value = true
        }
    }
}

/**
 * Shows a bold title, then one IdeaRow per plan in list order, forwarding zone, locale, practice
 * and the edit callback to each row.
 */
@Composable
private fun IdeaList(
    title: String, plans: List<Plan>, zone: ZoneId, locale: Locale,
    practice: Boolean, onEdit: (Plan) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        InkText(title, SelmelioType.body(16f, FontWeight.Black))
        plans.forEach { IdeaRow(it, zone, locale, onEdit, practice) }
    }
}
