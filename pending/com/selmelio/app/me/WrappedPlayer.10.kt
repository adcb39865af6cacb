/*
 * Shows the recap cards full-screen and connects them to sharing. It reads the store's state and
 * stops early while nothing is showing. Otherwise it builds cache files, fonts and words per
 * context, derives facts from the current recap and couple, and builds one share model. The
 * launcher's callback reaches that model through a one-slot holder. The model is disposed when it
 * is replaced or the player leaves, and everything is handed to the content composable along with
 * the store's callbacks.
 */
package com.selmelio.app.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.res.ResourcesCompat
import com.selmelio.app.share.CardChosenReceiver
import com.selmelio.app.share.CardFiles
import com.selmelio.app.share.ChooserSetLauncher
import com.selmelio.app.share.ResourceWrappedWords
import com.selmelio.app.share.WrappedShareModel
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.model.CoupleState
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.WrappedFacts
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers

/**
 * Plays the recap cards full-screen, with sharing. Draws nothing while `showing` is null in the
 * store's state. The share model is kept for as long as the store and the card files stay the same.
 */
@Composable
fun WrappedPlayer(
    store: RecapStore,
    couple: CoupleState,
    hooks: WrappedHooks = WrappedHooks(),
) {
    val ui by store.state.collectAsState()
    // Nothing below is remembered while hidden, so files, fonts, facts and the model are all
    // rebuilt each time the player shows again.
    if (ui.showing == null) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember(context) { CardFiles(context.cacheDir) }
    // Both card fonts must be present in the app's resources.
    val fonts = remember(context) {
        HatchFilmFonts(
            bagel = checkNotNull(ResourcesCompat.getFont(context, com.selmelio.app.R.font.bagel_fat_one_regular)),
            gaegu = checkNotNull(ResourcesCompat.getFont(context, com.selmelio.app.R.font.gaegu_bold)),
        )
    }

    val words = remember(context) { ResourceWrappedWords(context.resources) }
    val recap = ui.recap

    // Facts for the shown recap; null while there is none.
    val factsRef = remember(recap, couple.id) {
        // Rebuilt only when the recap or the couple id changes, so other couple changes and the
        // time stay as they were when the facts were built.
        ui.recap?.let {
            WrappedFacts(
                recap = it,
                state = couple,
                isProgrammer = true,
                now = Instant.now(),
                zone = ZoneId.systemDefault(),
                wrappedWords = words,
                locale = Locale.getDefault(),
            )
        }
    }
    // Updated to each new facts value, read by the model through a live reference.
    val currentFacts = rememberUpdatedState(factsRef)

    // Holds the model so the launcher's chosen callback can reach it once it is built.
    val modelHolder = remember(store, files) { arrayOfNulls<WrappedShareModel>(1) }
    val model = remember(store, files) {
        // The hook's callback reads the holder when it fires, and the holder is filled by also
        // after construction. A call before that does nothing; the default launcher gets no
        // callback and relies on the receiver below.
        val launcher = hooks.launcher?.invoke(context) { modelHolder[0]?.chosen() }
            ?: ChooserSetLauncher(context = context)
        // Facts are passed as a lambda over the updated state, so this model, built once per store
        // and files, still sees later facts.
        WrappedShareModel(
            facts = { currentFacts.value },
            fonts = { fonts },
            files = files,
            scope = scope,
            ioDispatcher = Dispatchers.Default,
            launcher = launcher,
            onShared = store::shareFinished,
            draw = hooks.draw,
        ).also { modelHolder[0] = it }
    }
    // Runs when the model is replaced by a new store or files, and when the player leaves
    // composition.
    DisposableEffect(model) {
        onDispose {
            disposeShareModel(model)
        }
    }
    val onChosen = remember(model) { { model.chosen() } }
    CardChosenReceiver(onChosen)

    // Saves every card once facts are ready, when the hooks ask for it.
    // Keyed on whether facts exist, so a new facts instance does not restart the save pass.
    LaunchedEffect(factsRef != null) {
        // Example: facts go from null to present, the key flips from false to true and saveAll
        // runs once; a later recap with facts keeps the key true and does not rerun.
        if (hooks.saveAllAtLaunch && factsRef != null) {
            model.saveAll()
        }
    }

    val onSwitch = remember(store) { store::switchPeriod }
    val onRetry = remember(store) { store::retry }
    val onClose = remember(store) { store::close }
    // Rebuilt when facts or fonts change, so cards always draw from the current facts.
    val bitmapOf: suspend (RecapCard) -> ImageBitmap? = remember(factsRef, fonts) {
        { card -> wrappedBitmap(card, factsRef, fonts) }
    }
    WrappedPlayerContent(
        ui = ui,
        facts = factsRef,
        model = model,
        bitmapOf = bitmapOf,
        onSwitch = onSwitch,
        onRetry = onRetry,
        onClose = onClose,
        initialIndex = hooks.startCard,
    )
}
