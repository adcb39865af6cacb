/*
 * Builds and hosts a dialog for printing a papercraft sheet of a couple's two pets. A composable
 * remembers one PapercraftModel per set of layout-relevant pet fields and wires it to a cache
 * directory, a font, a PDF chooser, a printer and a counting callback. The model is started when
 * it enters composition and disposed when it leaves or is replaced. The dialog reads the model's
 * state into PaperDialogBody and routes each user action back to a model method, while a
 * chooser-result receiver reports to chosen().
 */
package com.selmelio.app.me

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.res.ResourcesCompat
import com.selmelio.app.R
import com.selmelio.app.share.CardChosenReceiver
import com.selmelio.app.share.CardFiles
import com.selmelio.app.share.ChooserCardLauncher
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetState
import com.selmelio.core.zine.PaperMood
import com.selmelio.core.zine.PapercraftGeometry
import com.selmelio.core.zine.PapercraftLayout
import com.selmelio.core.zine.forPets
import java.util.Locale
import kotlinx.coroutines.Dispatchers

internal const val PAPER_PREVIEW_TAG = "paper-preview"
internal const val PAPER_SMUDGED_TAG = "paper-smudged"

/**
 * Yields one entry per pet, in order, so indexes stay aligned with pets; the entry is null when
 * the name is empty, the pet is locked or its design is unknown.
 */
internal fun paperNames(pets: List<PetState>): List<String?> =
    pets.map { it.design.name.takeIf { e -> e.isNotEmpty() && !it.isLocked && it.isDesignKnown } }

/**
 * Each pet contributes every field the layout reads, including its RADIANT look, so a change to
 * any of them gives a different key and a new model.
 */
internal fun paperKey(pets: List<PetState>): List<Any?> = pets.map {
    listOf(
        it.id,
        it.phase,
        it.design.hue,
        it.design.name,
        it.look(Mood.RADIANT),
        it.isLocked,
        it.isDesignKnown,
    )
}

@Composable
internal fun rememberPapercraftModel(
    pets: List<PetState>,
    count: () -> Unit,
    initial: PaperMood = PaperMood.RADIANT,
    demoFail: Boolean = false,
): PapercraftModel {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model outlives recompositions, so it reads count through this state holder to always
    // call the newest callback without being rebuilt.
    val countLatest = rememberUpdatedState(count)
    // Country code passed to the layout, read once.
    val country = remember { Locale.getDefault().country }
    val font = remember(context) { ResourcesCompat.getFont(context, R.font.bagel_fat_one_regular) }
    // Opens the written PDF through a chooser.
    val openViewer = remember(context) { ChooserCardLauncher(context, "application/pdf") }
    // Keyed on what the layout depends on, so the model is only rebuilt when that changes.
    val pdfKey = paperKey(pets)
    // Everything captured here, including pets and country, is fixed for the model's lifetime;
    // only a new pdfKey brings in fresh values.
    val model = remember(pdfKey) {
        PapercraftModel(
            pets,
            paperNames(pets),
            country,
            scope,
            Dispatchers.Default,
            CardFiles(context.cacheDir),
            { mood: PaperMood ->
                val layout = PapercraftLayout.forPets(pets, mood, country)
                PaperPrepared(layout, PapercraftGeometry.build(layout, mood))
            },
            realPaperWriter(font),
            openViewer::open,
            PlatformPaperPrinter(context),
            { countLatest.value() },
            initial,
            demoFail,
        )
    }
    // Keyed on the model, so when pdfKey changes the old model is disposed before the new one is
    // started.
    DisposableEffect(model) {
        model.start()
        onDispose { model.dispose() }
    }
    return model
}

@Composable
internal fun PapercraftScreen(couple: CoupleState, count: () -> Unit, onClose: () -> Unit) {
    PapercraftContent(
        rememberPapercraftModel(listOf(couple.myPet, couple.theirPet), count),
        onClose,
    )
}

@Composable
internal fun PapercraftContent(
    model: PapercraftModel,
    onClose: () -> Unit,
    scrollToControls: Boolean = false,
) {
    // Remembered so the receiver gets the same lambda instance across recompositions until the
    // model changes.
    val onChosen = remember(model) { { model.chosen() } }
    CardChosenReceiver(onChosen)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = BgColor, border = BorderStroke(1.dp, HairlineColor),
        ) {
            PaperDialogBody(
                state = model.state, mood = model.mood, moodCaption = model.moodCaption,
                mark = model.mark, font = model.font, thumb = model.thumb,
                twoUp = model.pets.size == 2, petNames = model.names,
                onMood = model::select, onMark = model::setMark, onNames = model::setNames,
                onOpen = model::openInViewer, onPrint = model::printAndScrapbook, onClose = onClose,
                onPreviewLayoutChanged = model::layoutRenderedAt, scrollToControls = scrollToControls,
            )
        }
    }
}
