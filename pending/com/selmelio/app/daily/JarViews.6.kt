/*
 * Shows the Jar as a PaperSheet and, outside practice mode, an idea editor on top of it. The
 * sheet's editor slot, aside and body are built by jarSheetEditor, jarSheetContent and
 * jarSheetBody. They receive the same state holders, so a write in one is seen by the others and
 * by the editor check below. An empty id in a holder means nothing is selected.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanIdea
import java.time.ZoneId
import java.util.Locale
import kotlin.random.Random

/**
 * The Jar: a paper sheet over the plans. Outside practice mode it offers an
 * "add" action that opens an idea editor, where an idea can be added, edited,
 * set back to not done, or deleted.
 */
@Composable
fun JarSheet(
    ui: PlanUi,
    onAdd: (PlanIdea) -> Unit,
    onUpdate: (Plan, PlanIdea) -> Unit,
    onSetDone: (Plan, Boolean) -> Unit,
    onDelete: (Plan) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = androidx.compose.ui.Modifier,
    random: Random = Random.Default,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
    banner: String? = null,
    onDismissBanner: () -> Unit = {},
    practice: Boolean = false,
    bannerSpoken: String? = null,
) {
    val animationsOff = rememberAnimationsOff()
    val view = androidx.compose.ui.platform.LocalView.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The draft text and the id of the plan being consulted are saved so they
    // survive recreation.
    val draftState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    val planIdState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    // Plain remember, not saveable, so the busy flag starts false again after recreation.
    val busyState = androidx.compose.runtime.remember { mutableStateOf(false) }
    // Whether the idea editor is open, and the id of the idea it edits.
    val editorOpenState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val ideaPlanIdState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    // Two animation values, both starting at 0f.
    val enterAnim = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
    val exitAnim = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
    val addTitle = stringResource(com.selmelio.app.R.string.plans_add)
    val idea = ui.todo.firstOrNull { it.id == planIdState.value }
    // With ideaPlanIdState empty this is null, and the editor below opens as a blank form for a
    // new idea.
    val editIdea = ui.ideas.firstOrNull { it.id == ideaPlanIdState.value }
    // In practice mode the aside is null, so the sheet shows no add action.
    PaperSheet(
        title = stringResource(com.selmelio.app.R.string.jar_title),
        onClose = onClose,
        banner = banner,
        onDismissBanner = onDismissBanner,
        { jarSheetEditor(idea, practice, onSetDone, planIdState) },
        bannerSpoken,
        asideContent = if (practice) null else {
            { jarSheetContent(addTitle, ideaPlanIdState, editorOpenState) }
        },
    ) {
        // The body gets the state holders themselves, not their values, so it can change the
        // selection and open the editor.
        jarSheetBody(modifier, ui, enterAnim, exitAnim, random, draftState, animationsOff, view,
            planIdState, scope, practice, zone, locale, ideaPlanIdState, editorOpenState,
            busyState)
    }
    if (editorOpenState.value && !practice) {
        // The idea being edited is no longer in the list: close the editor
        // rather than showing a blank form.
        if (ideaPlanIdState.value.isNotEmpty() && editIdea == null) {
            // The write runs in an effect after composition rather than during it; keyed on Unit,
            // it runs once while this branch stays composed.
            LaunchedEffect(Unit) { editorOpenState.value = false }
        } else {
            IdeaEditor(
                plan = editIdea,
                onSave = remember(editIdea, onAdd, onUpdate) { { input ->
                    when (val e = editIdea) {
                        null -> onAdd(input)
                        else -> onUpdate(e, input)
                    } } },
                onSetDone = remember(editIdea, onSetDone) {
                    {
                        // With no idea being edited, done and delete do nothing.
                        val e = editIdea
                        if (e != null) onSetDone(e, false)
                    }
                },
                onDelete = remember(editIdea, onDelete) {
                    {
                        val e = editIdea
                        if (e != null) onDelete(e)
                    }
                },
                onClose = remember(editorOpenState) { { editorOpenState.value = false } },
                banner = banner,
                onDismissBanner = onDismissBanner,
            )
        }
    }
}
