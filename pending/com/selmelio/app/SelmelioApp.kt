/*
 * Builds pieces of the home screen: it starts sign-in and QR scanning, reads and writes
 * single-value Compose state slots, and lays out the bond strip, cuddle scene, day scene and
 * warning card. Each content function reads State objects handed in by its caller, so it
 * recomposes when those values change. User actions go to SignInViewModel or its bonds object
 * through remembered callbacks, which keep the same instances across recompositions. Coroutine
 * work runs in a scope the caller supplies, so it stops when that scope is cancelled.
 */
package com.selmelio.app

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmelio.app.home.BondStrip
import com.selmelio.app.home.BondToolActions
import com.selmelio.app.home.BondTools
import com.selmelio.app.home.CuddleSceneHost
import com.selmelio.app.home.DaySceneGate
import com.selmelio.app.home.DaySceneHost
import com.selmelio.app.home.HomeState
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.Tab
import com.selmelio.app.pair.KeyNoticeCard
import com.selmelio.app.pair.WarningCard
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.signin.scanQr
import com.selmelio.core.model.Bond
import com.selmelio.core.rules.DayScene
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchSignIn(
    context: Context, scope: CoroutineScope, signInViewModel: SignInViewModel,
) {
    // The sign-in coroutine needs an Activity, so any other Context returns here without launching
    // anything.
    val activity = context as? Activity ?: return
    // The coroutine belongs to the caller's scope and is cancelled along with it.
    scope.launch { signInCoroutine(activity, signInViewModel) }
}

/**
 * Opens the QR scanner; a scanned payload and a cancel are both handed to the sign-in model.
 */
private fun startQrScan(context: Context, signInViewModel: SignInViewModel) {
    scanQr(
        context = context,
        onResult = { raw -> qrResultReceived(signInViewModel, raw) },
        onCancel = { qrCancelled(signInViewModel) },
    )
}

// Readers and writers for the screen's single-value state slots.

internal fun currentTab(tab: MutableState<Tab>): Tab = tab.value

private fun isSheetOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSheetOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isMenuOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setMenuOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isSearchOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSearchOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isDialogOpen(open: MutableState<Boolean>): Boolean = open.value

internal fun setDialogOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isBannerShown(shown: MutableState<Boolean>): Boolean = shown.value

private fun setBannerShown(shown: MutableState<Boolean>, value: Boolean) {
    shown.value = value
}

/**
 * Reading intValue during composition makes the caller recompose when the page changes.
 */
internal fun currentPage(pager: MutableIntState): Int = pager.intValue

/** The bond strip with the bond tools below it. */
@Composable
private fun bondStripContent(
    bonds: List<Bond>,
    signInViewModel: SignInViewModel,
    scope: CoroutineScope,
    bondsState: State<BondsUi>,
) {
    Column {
        // A tap opens the bond unless it is already open.
        val openBond: (String) -> Unit = remember(signInViewModel, scope) {
            { bondId ->
                if (!signInViewModel.bonds.isOpen(bondId)) {
                    // The isOpen check runs on each tap, not at composition, so a tap on a bond
                    // that is already open launches nothing.
                    scope.launch { openBondCoroutine(signInViewModel, bondId) }
                }
            }
        }
        BondStrip(bonds = bonds, onOpenBond = openBond)
        // The value is read inside this Column, so a new BondsUi recomposes this block.
        val ui = bondsState.value
        // The chosen bond id is handed to the tools as the open bond.
        val openBondId = ui.chosen
        // This is a suspend lambda, so the tools have to call it from a coroutine.
        val onLeave: suspend () -> Unit = remember(signInViewModel) {
            { leaveBondCoroutine(signInViewModel) }
        }
        // All three controllers are the same bonds object, and each method reference is remembered
        // against it, so it is rebuilt only when that object changes.
        val hideNameController = signInViewModel.bonds
        val onToggleHideName = remember(hideNameController) { hideNameController::toggleHideName }
        val pinsController = signInViewModel.bonds
        val onEffectiveUntil = remember(pinsController) { pinsController::updatePins }
        val removeController = signInViewModel.bonds
        val onRemove = remember(removeController) { removeController::remove }
        // The arguments are positional, so their order must follow the parameter order of
        // BondToolActions.
        val tools = BondToolActions(
            onLeave,
            onToggleHideName,
            onEffectiveUntil,
            onRemove,
        )
        BondTools(
            bonds = ui.bonds,
            openBondId = openBondId,
            actions = tools,
        )
    }
}

/** The shared cuddle scene; it yields whenever an overlay is on top. */
@Composable
private fun cuddleSceneContent(
    signInViewModel: SignInViewModel,
    curtainUp: Boolean,
    daySceneDismissed: Boolean,
    homeStateState: State<HomeState?>,
    sheetOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    padSearchOpen: MutableState<Boolean>,
    openCardState: State<HomeViewModel.OpenCard?>,
    dialogOpen: MutableState<Boolean>,
) {
    // The scene yields if the sheet, settings or pad search is open or a card is showing. An open
    // dialog counts only once the day scene is dismissed. For example, a dialog that is open
    // before that dismissal gives false, and the scene stays in front. A missing home state passes
    // a null cuddle time.
    CuddleSceneHost(
        home = signInViewModel.home,
        cuddleAtMillis = homeStateState.value?.cuddleAt,
        curtainUp = curtainUp,
        overlayOnTop = sheetOpen.value || settingsOpen.value || padSearchOpen.value ||
            openCardState.value != null || (dialogOpen.value && daySceneDismissed),
    )
}

/** The shared day scene. */
@Composable
private fun daySceneContent(
    daySceneGate: DaySceneGate,
    daySceneContent: DayScene,
    curtainUp: Boolean,
    pairStateState: State<PairState>,
    cuddleSceneState: State<HomeViewModel.CuddleSceneUi?>,
    dismissedState: MutableState<Boolean>,
) {
    // The callback is remembered with no keys, so DaySceneHost gets the same instance on every
    // recomposition. It stores the reported flag in dismissedState.
    val onDismiss: (Boolean) -> Unit = remember {
        { shown -> setBannerShown(dismissedState, shown) }
    }
    // trueNorthApplied is true only while a cuddle scene exists and the curtain is up.
    DaySceneHost(
        gate = daySceneGate,
        content = daySceneContent,
        couple = pairStateState.value.couple,
        trueNorthApplied = cuddleSceneState.value != null && curtainUp,
        onDismiss = onDismiss,
    )
}

/** The warning card, with the key-change notice below it while one is pending. */
@Composable
private fun warningCardContent(
    signInViewModel: SignInViewModel,
    dialogDismissable: Boolean,
    pairStateState: State<PairState>,
) {
    // Remembering the method reference keeps the onDismiss instance stable until the view model
    // changes.
    val dismissWarning: () -> Unit =
        remember(signInViewModel) { signInViewModel::dismissWarning }
    WarningCard(
        warning = pairStateState.value.warning,
        onDismiss = dismissWarning,
        dialogDismissable = dialogDismissable,
    )
    // The spacer and the notice card appear only while a key notice is pending.
    if (pairStateState.value.keyNotice) {
        Spacer(modifier = Modifier.height(8.dp))
        // A missing couple, partner or name gives an empty string, not null.
        val partnerName = pairStateState.value.couple?.partner?.name.orEmpty()
        val dismissKeyNotice: () -> Unit =
            remember(signInViewModel) { signInViewModel::dismissKeyNotice }
        KeyNoticeCard(partnerName = partnerName, onDismiss = dismissKeyNotice)
    }
}
