/*
 * Renders the pairing page, where the user shares an invite code or types a partner's code, and
 * hands every action back to the caller through callbacks. PairState drives what is shown, while
 * local state covers the typed code, whether an invite was already requested, whether an accept is
 * in flight and whether the share is running. On entry it asks once for an invite. While that
 * invite exists and the screen is started, it refreshes every eight seconds. Sharing resolves the
 * invite URL in a coroutine and opens the system chooser, and an error banner sits over the page's
 * top edge. The rest of the file holds the page's pieces: the content in a fixed order, the code
 * box, the practice card, the invite code card with its wrap picker, the warning card and the draft
 * card.
 */
package com.selmelio.app.pair

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selmelio.app.R
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.StickerCard
import com.selmelio.app.design.bodyFamily
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.pressScale
import com.selmelio.app.signin.DraftView
import com.selmelio.app.signin.InkField
import com.selmelio.app.signin.SignInPage
import com.selmelio.app.signin.TextAction
import com.selmelio.app.signin.Title
import com.selmelio.app.signin.messageText
import com.selmelio.app.ui.SelmelioColors
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// String resource naming each egg wrap.
private val wrapNames =
    mapOf(
        EggWrap.RIBBON to R.string.egg_wrap_ribbon,
        EggWrap.GINGHAM to R.string.egg_wrap_gingham,
        EggWrap.HEARTS to R.string.egg_wrap_hearts,
        EggWrap.STARS to R.string.egg_wrap_stars,
        EggWrap.DOTS to R.string.egg_wrap_dots,
        EggWrap.DOODLE to R.string.egg_wrap_doodle,
    )

// The pairing page: invite a partner or accept their code, with an error banner on top.
@Composable
fun PairScreen(
    state: PairState,
    onCreateInvite: () -> Unit,
    onAcceptCode: (String) -> Unit,
    onRefresh: () -> Unit,
    onDismissWarning: () -> Unit,
    onDismissMessage: () -> Unit,
    onSignOut: () -> Unit,
    inviteUrl: suspend () -> String?,
    onInviteShareOpened: () -> Unit = {},
    // The sender's profile draft, if there is one. Optional, so other entry points
    // need not pass one.
    draft: DraftView? = null,
    onEditDraft: () -> Unit = {},
    onMakeFirst: () -> Unit = {},
    inviteWrap: EggWrap? = EggWrap.RIBBON,
    onPickWrap: (EggWrap) -> Unit = {},
    // A private practice turn, without a partner.
    onStartPractice: () -> Unit = {},
) {
    // Kept for startActivity and getString inside the share coroutine, which runs outside
    // composition and cannot call stringResource.
    val context = LocalContext.current
    // The code box clears focus on submit, so the keyboard doesn't stay open.
    val focusManager = LocalFocusManager.current
    val plain = rememberAnimationsOff()
    // Saveable, so a typed code survives rotation.
    val code = rememberSaveable { mutableStateOf("") }
    val inviteCode = state.invite?.code
    // Keyed on the code, so a new invite starts with its share not yet opened.
    val shared = remember(inviteCode) { mutableStateOf(false) }
    // True while the share coroutine runs.
    val sharing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // An invite is created once on entry. Saveable, so a rotation doesn't mint a second code.
    var createAttempted by rememberSaveable { mutableStateOf(false) }
    // True only while a code the user entered is being accepted; cleared when `busy` drops,
    // so the code box isn't left busy after an automatic accept or a failed one.
    val accepting = remember { mutableStateOf(false) }

    // Restarts on every change of busy, so accepting stays true only until the work behind it
    // finishes, whether it succeeded or failed.
    LaunchedEffect(state.busy) { if (!state.busy) accepting.value = false }

    // Keyed on Unit, so this runs each time the screen enters composition. The saved
    // createAttempted flag and an existing invite both keep it from requesting again.
    LaunchedEffect(Unit) {
        if (!createAttempted && state.invite == null) {
            createAttempted = true
            onCreateInvite()
        }
    }

    // No push connection here, so while an invite is open we poll for the partner joining,
    // and only while the screen is started.
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // Keyed on the invite code, so a new code cancels the old polling loop and starts a fresh one.
    // With no invite it ends at once.
    LaunchedEffect(inviteCode) {
        if (state.invite == null) return@LaunchedEffect
        // Suspends until the lifecycle is STARTED and cancels the block when it drops below, then
        // relaunches it on return. Polling therefore stops while the screen is in the background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // The delay comes first, so the first refresh happens eight seconds after the
                // invite appears, not at once.
                kotlinx.coroutines.delay(8_000)
                onRefresh()
            }
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        SignInPage {
            pairScreenContent(
                draft = draft,
                reduceMotion = plain,
                onResumeDraft = onEditDraft,
                onDiscardDraft = onMakeFirst,
                state = state,
                onDismissWarning = onDismissWarning,
                // A received invite is being opened while its link check is pending.
                opening = state.linkCheckPending,
                ready = !state.busy && !state.linkCheckPending,
                onCodeAction = onCreateInvite,
                wrap = inviteWrap ?: EggWrap.RIBBON,
                onWrapChange = onPickWrap,
                bridgeToMap = onInviteShareOpened,
                scope = scope,
                // Suspends until the URL is ready, then sends it with the code through the system
                // chooser; without a URL nothing is sent.
                onLaunch = { ctx -> inviteUrl()?.let { shareInvite(ctx, it, inviteCode.orEmpty()) } },
                context = context,
                launchingState = sharing,
                onPractice = onStartPractice,
                onSignOut = onSignOut,
                scannerState = accepting,
                copiedState = shared,
                focusManager = focusManager,
                onJoinCode = onAcceptCode,
                codeInput = code,
            )
        }
        Box(modifier = Modifier.align(Alignment.TopCenter)) {
            // The banner is aligned over the top centre of the outer Box, so it overlays the page
            // instead of pushing the content down.
            ErrorBanner(message = messageText(state.message), onDismiss = onDismissMessage)
        }
    }
}

/*
 * Builds the pairing screen's Compose content from state holders and callbacks supplied by the
 * caller. Small read and write helpers wrap each MutableState flag. The content shows either a
 * placeholder while opening or the code card, whose launch click runs pairScreenLaunch in the
 * caller's coroutine scope. That coroutine sets the launching flag, clears the copied flag, calls
 * onLaunch, sets the copied flag, and moves on to the map only if the pair state is not busy
 * afterward.
 */
private fun readText(state: MutableState<String>): String = state.value

/**
 * Writing the holder's value makes Compose recompose every reader of that state, such as the code
 * card's launching indicator.
 */
internal fun writeLaunching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLaunching(state: MutableState<Boolean>): Boolean = state.value

private fun readCopied(state: MutableState<Boolean>): Boolean = state.value

internal fun writeCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag15(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readScanner(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Emits its children in a fixed order (title, optional draft card, warning, code area, practice
 * card, divider, join box, sign-out) without its own container, so the caller's layout decides how
 * they stack.
 */
@Composable
private fun pairScreenContent(
    draft: DraftView?,
    reduceMotion: Boolean,
    onResumeDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    state: PairState,
    onDismissWarning: () -> Unit,
    opening: Boolean,
    ready: Boolean,
    onCodeAction: () -> Unit,
    wrap: EggWrap,
    onWrapChange: (EggWrap) -> Unit,
    bridgeToMap: () -> Unit,
    scope: CoroutineScope,
    onLaunch: suspend (Context) -> Unit,
    context: Context,
    launchingState: MutableState<Boolean>,
    onPractice: () -> Unit,
    onSignOut: () -> Unit,
    scannerState: MutableState<Boolean>,
    copiedState: MutableState<Boolean>,
    focusManager: FocusManager,
    onJoinCode: (String) -> Unit,
    codeInput: MutableState<String>,
) {
    Title(stringResource(R.string.pair_find_title), stringResource(R.string.pair_find_sub))
    if (draft != null) {
        DraftCard(draft, reduceMotion, onResumeDraft, onDiscardDraft)
    }
    WarningCard(state.warning, onDismissWarning, reduceMotion)
    // An empty card takes the place of the code card, so the cards below it keep their positions.
    if (opening) {
        // While opening, a polite live region stands in for the code card.
        val openingLabel = stringResource(R.string.pair_opening_a11y)
        StickerCard(
            Modifier.fillMaxWidth().semantics {
                contentDescription = openingLabel
                liveRegion = LiveRegionMode.Polite
            },
            radius = 26.dp,
            content = PairScreenSingletons.stickerOpening,
        )
    } else {
        // These flags are read during composition, so changing any of them recomposes this content
        // and updates the code card.
        val launching = readLaunching(launchingState)
        val scanning = readScanner(scannerState)
        val copied = readCopied(copiedState)
        // The click lambda survives recompositions and is rebuilt only when one of the listed keys
        // changes; it reads the latest pair state through currentState.
        val currentState = rememberUpdatedState(state)
        val onLaunchClick = remember(scope, onLaunch, context, bridgeToMap, launchingState) {
            { pairScreenLaunch(scope, onLaunch, currentState, context, bridgeToMap, copiedState, launchingState) }
        }
        CodeCard(state, onCodeAction, ready, reduceMotion, wrap, onWrapChange, copied, onLaunchClick, launching, scanning)
    }
    // The busy indicator is passed as true only when the state is busy and the scanner is closed;
    // for example, busy with the scanner open gives false.
    PracticeCard(reduceMotion, ready, state.busy && !readScanner(scannerState), onPractice)
    // Decorative "or" divider, hidden from accessibility services.
    Row(
        Modifier.fillMaxWidth().clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both rules get equal weight, so they split the width left over after the centered label.
        Rule(Modifier.weight(1f))
        InkText(stringResource(R.string.pair_or), SelmelioType.body(16f, FontWeight.Black))
        Rule(Modifier.weight(1f))
    }
    // The card's content scope is passed as the last argument, so the join-code box draws inside
    // this card.
    StickerCard(Modifier.fillMaxWidth(), Color(0xFFFFD9E6), radius = 26.dp) {
        PairCodeContent(focusManager, onJoinCode, codeInput, ready, state, scannerState)
    }
    TextAction(
        stringResource(R.string.sign_out),
        onSignOut,
        description = stringResource(R.string.sign_out) + ". " + stringResource(R.string.sign_out_hint),
    )
}

/**
 * Starts its work in a coroutine and returns at once, so the click handler does not wait for
 * onLaunch.
 */
private fun pairScreenLaunch(
    scope: CoroutineScope,
    onLaunch: suspend (Context) -> Unit,
    state: State<PairState>,
    context: Context,
    bridgeToMap: () -> Unit,
    copiedState: MutableState<Boolean>,
    launchingState: MutableState<Boolean>,
) {
    scope.launch {
        // The launching flag is set before onLaunch runs, and any earlier copied flag is cleared
        // first; the copied flag is set once onLaunch returns.
        writeLaunching(launchingState, true)
        writeCopied(copiedState, false)
        onLaunch(context)
        writeCopied(copiedState, true)
        // busy is read only after onLaunch returns; when it is true, the map step is skipped and
        // only the flag reset follows.
        if (!state.value.busy) bridgeToMap()
        // Runs after both branches, so the launching flag goes back to false whether or not the
        // map step ran.
        writeLaunching(launchingState, false)
    }
}

/*
 * Shows the card where a user types a received invite code and pairs up, and sends an invite
 * through the system share sheet. The code lives in a MutableState owned by the caller and is read
 * and written only through the codeValue and setCode helpers. Submitting from the keyboard or the
 * button clears focus, marks the joining state busy, then hands the code to onJoin. The button's
 * spinner shows only while both pairState.busy and joining are set.
 */
// Card content for entering a received invite code and pairing up.
@Composable
private fun BoxScope.PairCodeContent(
    focusManager: FocusManager,
    onJoin: (String) -> Unit,
    code: MutableState<String>,
    canStart: Boolean,
    pairState: PairState,
    joining: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        InkText(
            text = stringResource(R.string.pair_got_code),
            style = SelmelioType.body(17f, FontWeight.Black),
        )
        // Both the Go key and the button use this one submit path, so focus and busy handling stay
        // the same. Focus is cleared before onJoin so the keyboard closes before pairing starts.
        val submit: () -> Unit = {
            focusManager.clearFocus()
            setBusy(state = joining, value = true)
            onJoin(codeValue(state = code))
        }
        // The filter checks for letters and digits and also for code points below 0x80, because
        // isLetterOrDigit alone accepts non-ASCII letters. For example, "ab-1é" becomes "AB-1É"
        // after upper-casing and then "AB1" after filtering. A pasted 10-character code is cut to
        // 8 characters.
        InkField(
            value = codeValue(state = code),
            onValueChange = {
                // Keep only ASCII letters and digits, upper-cased, at most 8 characters.
                setCode(
                    state = code,
                    value =
                        it.uppercase(Locale.ROOT)
                            .filter { c -> c.isLetterOrDigit() && c < '\u0080' }
                            .take(8),
                )
            },
            placeholder = stringResource(R.string.pair_code_placeholder),
            description = stringResource(R.string.pair_code_field_a11y),
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Go,
                ),
            keyboardActions =
                KeyboardActions(
                    onGo = {
                        if (codeValue(state = code).length >= 6 && canStart) {
                            // The Go key checks the same rule as the button's enabled flag, at
                            // least 6 characters and canStart, so a short code cannot be sent from
                            // the keyboard.
                            submit()
                        }
                    },
                ),
            minHeight = 64.dp,
            enabled = canStart,
        )
        // stringResource is composable, so it is read here rather than inside the semantics block,
        // which is not.
        val needsCode = stringResource(R.string.pair_up_needs)
        PillButton(
            text = stringResource(R.string.pair_up),
            onClick = {
                submit()
            },
            modifier =
                Modifier.semantics {
                    // Screen readers hear the needs-code state only while the code is shorter than
                    // the 6 characters that enable the button.
                    if (codeValue(state = code).length < 6) {
                        stateDescription = needsCode
                    }
                },
            fill = Color(0xFF3DDC97),
            enabled = codeValue(state = code).length >= 6 && canStart,
            busy = pairState.busy && isBusy(state = joining),
        )
    }
}

/**
 * textRes defaults to the standard share text. A caller can pass another format string that takes
 * the same two arguments.
 */
fun shareInvite(
    context: Context,
    url: String,
    code: String,
    @StringRes textRes: Int = R.string.pair_share_text,
) {
    // The code fills the first format argument and the url fills the second, in that order.
    val text = context.getString(textRes).format(code, url)
    // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and Android
    // requires a new task to start an activity from a non-Activity context.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text),
            context.getString(R.string.pair_share),
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

// Readers and writers of the caller-owned holders behind the code box.
private fun codeValue(state: MutableState<String>): String = state.value

private fun setCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/*
 * Builds the practice card from four slot lambdas (egg, title, note, button) and passes them to
 * practiceCardContent inside a StickerCard. An Animatable rotation, driven by a LaunchedEffect
 * keyed on off, makes the egg sway. The accessibilityScale flag, taken from the font scale,
 * switches text alignment and is also passed to the layout. The button's look follows enabled and
 * busy.
 */
// The practice card: a swaying egg, the title, the note and the start button on a sticker.
@Composable
fun PracticeCard(off: Boolean, enabled: Boolean, busy: Boolean, onStart: () -> Unit) {
    // True from a font scale of 1.5 upward, so 1.5 centres the title and note while 1.3 keeps them
    // start-aligned.
    val accessibilityScale = LocalDensity.current.fontScale >= 1.5f
    // Remembered so the angle survives recomposition, starting upright at 0 degrees.
    val sway = remember { Animatable(0f) }
    // Because the effect is keyed on off, toggling it cancels the running animation and restarts
    // with the other branch.
    LaunchedEffect(off) {
        if (off) {
            sway.snapTo(0f)
        } else {
            // Rocks between the current angle and 8 degrees, 900 ms each way, reversing until the
            // effect is cancelled.
            sway.animateTo(
                8f,
                infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            )
        }
    }
    // Resolved here because the button's semantics block is not composable and cannot call
    // stringResource.
    val waiting = stringResource(R.string.pair_practice_hint)
    // The egg is decorative, so its semantics are cleared to keep it out of accessibility
    // services.
    val eggContent: @Composable (Modifier) -> Unit = { m ->
        Canvas(
            modifier = m
                .testTag("pair_practice_egg")
                .graphicsLayer {
                    // Reading sway.value in the layer block updates rotation each frame without
                    // recomposing; off forces 0 even before the snap lands.
                    rotationZ = if (off) 0f else sway.value
                    // Pivot sits at horizontal centre, 91.7% down, so the egg rocks about a point
                    // near its base.
                    transformOrigin = TransformOrigin(0.5f, 0.917f)
                }
                .clearAndSetSemantics {},
            onDraw = { drawEgg(Hue.TANGERINE, EggWrap.RIBBON) },
        )
    }
    // Marked as a heading so screen readers can jump to it.
    val titleContent: @Composable () -> Unit = {
        InkText(
            text = stringResource(R.string.pair_practice_title),
            style = SelmelioType.body(17f, FontWeight.Black).copy(
                textAlign = if (accessibilityScale) TextAlign.Center else TextAlign.Start,
            ),
            modifier = Modifier.semantics { heading() },
        )
    }
    val noteContent: @Composable () -> Unit = {
        BasicText(
            text = stringResource(R.string.pair_practice_note),
            style = SelmelioType.hand(20f).copy(
                textAlign = if (accessibilityScale) TextAlign.Center else TextAlign.Start,
            ),
            modifier = Modifier.rotate(-2f),
        )
    }
    // Enabled only when enabled and not busy, with its spinner while busy, and it announces the
    // hint as its state.
    val buttonContent: @Composable (Modifier) -> Unit = { m ->
        PillButton(
            text = stringResource(R.string.pair_practice_button),
            onClick = onStart,
            modifier = m
                .testTag("pair_practice_button")
                .semantics { stateDescription = waiting },
            fill = Color(0xFFFFD23F),
            enabled = enabled && !busy,
            busy = busy,
        )
    }
    StickerCard(
        modifier = Modifier.fillMaxWidth(),
        fill = Color(0xFFC9F5DF),
        radius = 26.dp,
        lift = 4.dp,
    ) {
        // Runs in the card's content receiver, so the slots are placed inside it.
        practiceCardContent(accessibilityScale, eggContent, titleContent, noteContent, buttonContent)
    }
}

/*
 * Lays out the pieces of a pairing-screen card. One helper arranges the card's slots either
 * stacked in a column or side by side in a row. Rule draws a thin horizontal bar.
 */
// Stacked puts the thumbnail above the text and action; otherwise it sits beside them.
@Composable
private fun BoxScope.practiceCardContent(
    stacked: Boolean,
    thumbnail: @Composable (Modifier) -> Unit,
    label: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    action: @Composable (Modifier) -> Unit,
) {
    // The stacked layout gets a larger 73×80 dp thumbnail and a full-width action. The
    // side-by-side layout shrinks the thumbnail to 56×62 dp.
    if (stacked) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each slot gets its size only through the Modifier it is handed, so a slot that
            // ignores it loses that sizing.
            thumbnail(Modifier.size(73.dp, 80.dp))
            label()
            detail()
            action(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            thumbnail(Modifier.size(56.dp, 62.dp))
            // weight(1f) gives the text column all the width left after the thumbnail and the 14
            // dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                label()
                detail()
                // wrapContentWidth keeps the action at its natural width here, instead of
                // stretching it as the stacked layout does.
                action(Modifier.wrapContentWidth())
            }
        }
    }
}
@Composable private fun Rule(modifier: Modifier) { // a thin dark divider line
    // Only the height is fixed. An empty Box takes its width from the caller's modifier alone.
    Box(modifier.height(3.dp).background(Color(0xFF2B1236)))
}

/*
 * Draws two cards for the pairing screen. CodeCard branches on whether state.invite holds a code:
 * with none it shows only a get-code button, and with one it shows the code, the wrap picker, a
 * share button and a new-link button. WarningCard slides a dismissible notice in and out, and
 * remembers the last warning so its text stays available while the card leaves. Both take
 * reduceMotion to swap timed animations for instant ones. Every action goes out through caller
 * callbacks, and the only state kept here is the remembered warning.
 */
/** Invite code card: a get-code button, or the code with the wrap picker and share actions. */
@Composable
private fun CodeCard(
    state: PairState,
    onGetCode: () -> Unit,
    enabled: Boolean,
    reduceMotion: Boolean,
    wrap: EggWrap,
    onWrapChange: (EggWrap) -> Unit,
    shared: Boolean,
    onShare: () -> Unit,
    shareBusy: Boolean,
    accepting: Boolean,
) {
    StickerCard(Modifier.fillMaxWidth(), fill = SelmelioColors.Pink, radius = 28.dp, lift = 5.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null invite and an invite with a null code both lead to the get-code branch.
            val code = state.invite?.code
            if (code == null) {
                // Only this button appears in this branch, so it takes state.busy directly,
                // without the accepting check used on the new-link button below.
                PillButton(
                    text = stringResource(R.string.pair_get_code),
                    onClick = onGetCode,
                    enabled = enabled,
                    busy = state.busy,
                )
            } else {
                InkText(
                    text = stringResource(R.string.pair_your_code),
                    style = SelmelioType.body(14f, FontWeight.Black),
                )
                // Joining the characters with spaces makes a screen reader spell the code one
                // character at a time, so "AB12" goes into the format string as "A B 1 2".
                val codeA11y = stringResource(
                    R.string.pair_code_a11y,
                    code.toList().joinToString(" "),
                )
                // Keyed on the code string, so a fresh code fades over the old one in 200 ms,
                // while snap() swaps it at once under reduceMotion.
                Crossfade(
                    targetState = code,
                    animationSpec = if (reduceMotion) snap() else tween(200),
                    label = "code",
                ) { shown ->
                    SelectionContainer {
                        InkText(
                            text = shown,
                            style = SelmelioType.shout(52f).copy(
                                letterSpacing = 4.sp,
                                textAlign = TextAlign.Center,
                            ),
                            modifier = Modifier.semantics {
                                contentDescription = codeA11y
                            },
                        )
                    }
                }

                // The selected wrap is not stored here; the picker shows the wrap it is given and
                // reports changes through onWrapChange.
                WrapPicker(wrap, onWrapChange, reduceMotion)

                // The label changes to the share-again text once the caller passes shared as true,
                // and the spinner follows shareBusy, not state.busy.
                PillButton(
                    text = stringResource(if (shared) R.string.pair_share_again else R.string.pair_share),
                    onClick = onShare,
                    enabled = enabled,
                    busy = shareBusy,
                )
                val newLinkA11y = stringResource(R.string.pair_new_link_a11y)
                // Reuses onGetCode, so it asks for a fresh code the same way the first button
                // does.
                PillButton(
                    text = stringResource(R.string.pair_new_link),
                    onClick = onGetCode,
                    modifier = Modifier.semantics {
                        contentDescription = newLinkA11y
                    },
                    fill = Color.White,
                    enabled = enabled,
                    // A typed code being accepted keeps this button out of its busy state.
                    busy = state.busy && !accepting,
                )
                InkText(
                    text = stringResource(R.string.pair_works_14),
                    style = SelmelioType.body(13f, FontWeight.ExtraBold),
                    modifier = Modifier.alpha(0.8f),
                )
            }
        }
    }
}

/**
 * Shows a warning with a dismiss button while warning is non-null. Dismissing only calls
 * onDismiss, so the card hides only when the caller then passes null.
 */
@Composable
fun WarningCard(warning: Warning?, onDismiss: () -> Unit, reduceMotion: Boolean) {
    // Hold the last non-null warning so the dismiss exit animation has its text.
    var held by remember { mutableStateOf(warning) }
    // Runs on every recomposition with a non-null warning, so held always tracks the newest one.
    // When warning turns null, held keeps its old value.
    if (warning != null) held = warning
    // Visibility follows warning, not held. No exit transition is given, so AnimatedVisibility
    // uses its default exit even under reduceMotion.
    AnimatedVisibility(
        visible = warning != null,
        enter = if (reduceMotion) EnterTransition.None else
            fadeIn(tween(180)) + slideInVertically(tween(180)) { -it / 4 },
    ) {
        // held is null only if no warning has arrived since this card entered composition, and
        // then nothing is drawn.
        val w = held ?: return@AnimatedVisibility
        // Only VerifyMismatch carries a name, which is formatted into its message; the invite
        // mismatch has its own text.
        val text = when (w) {
            is Warning.VerifyMismatch -> stringResource(R.string.pair_verify_mismatch, w.name)
            Warning.InviteMismatch -> stringResource(R.string.pair_invite_mismatch)
        }
        StickerCard(
            fill = SelmelioColors.Paper,
            modifier = Modifier.semantics(mergeDescendants = true) {
                // With mergeDescendants, the card is read as one node with this prefixed text.
                contentDescription = "Heads up. $text"
            },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Shows a fixed 22 dp "!" badge inside a circular ink border.
                Text(
                    text = "!",
                    style = SelmelioType.shout(15f),
                    modifier = Modifier
                        .size(22.dp)
                        .border(1.5.dp, InkStroke, androidx.compose.foundation.shape.CircleShape),
                    textAlign = TextAlign.Center,
                )
                // weight(1f) gives the text all width left over by the badge and button, so a long
                // warning wraps instead of pushing the button off the row.
                InkText(
                    text = text,
                    style = SelmelioType.body(14f, FontWeight.ExtraBold),
                    modifier = Modifier.weight(1f),
                )
                // The wrapper Box carries the spoken dismiss label for the button inside it.
                Box(
                    modifier = Modifier.semantics { contentDescription = "Got it. Dismiss this message" },
                ) {
                    PillButton(
                        text = "Got it",
                        onClick = onDismiss,
                        fill = SelmelioColors.Paper,
                        modifier = Modifier.padding(0.dp),
                    )
                }
            }
        }
    }
}

// The ink of the warning badge's ring.
private val InkStroke = Color(0xFF2B1236)

/*
 * Draws the draft card on the pair screen, and the DraftView flags pick one of two sticker cards:
 * a swaying wrapped egg with a handwritten note and an edit link, or a prompt to pair first. If
 * wrapped is true it wins even when pairFirst is also set, and if neither flag holds nothing is
 * drawn. Each card builds its pieces as local composable lambdas, then stacks them in a Column
 * that centers itself at large font scales. The off flag stops the egg's animation and keeps it
 * upright.
 */
/**
 * Card for the current draft: the wrapped egg with its note and edit control,
 * or the "make it first" prompt when the draft waits for a pair.
 */
@Composable
fun DraftCard(
    draft: DraftView,
    off: Boolean,
    onEdit: () -> Unit,
    onMakeFirst: () -> Unit,
) {
    // Large font scales switch the card to a centered layout.
    val largeText = LocalDensity.current.fontScale >= 1.5f
    // Checked before pairFirst, so a wrapped draft always shows the egg card.
    if (draft.wrapped) {
        val eggA11y = stringResource(R.string.pair_draft_egg_a11y)
        val editA11y = stringResource(R.string.pair_draft_edit_a11y)
        val editHint = stringResource(R.string.pair_draft_edit_hint)
        // Remembered so the sway value and its running animation survive recomposition, and it
        // starts upright at 0.
        val sway = remember { Animatable(0f) }
        // With motion off the egg holds still; otherwise it sways back and forth up to 8°.
        LaunchedEffect(off) {
            if (off) {
                sway.snapTo(0f)
            } else {
                // Reverse mode runs 0→8 in 900 ms and then 8→0, so one full swing takes 1.8 s and
                // the tilt never goes negative.
                sway.animateTo(
                    8f,
                    infiniteRepeatable(
                        tween(durationMillis = 900, easing = FastOutSlowInEasing),
                        RepeatMode.Reverse,
                    ),
                )
            }
        }
        val egg: @Composable (Modifier) -> Unit = { m ->
            Canvas(
                m
                    .testTag("pair_draft_egg")
                    .graphicsLayer {
                        // Reading sway.value inside the graphicsLayer block means each frame only
                        // redraws the layer and does not recompose. The off check keeps the egg at
                        // 0° even before the effect has snapped it.
                        rotationZ = if (off) 0f else sway.value
                        // With the 92 dp size used below, the pivot sits 46 dp across and about 84
                        // dp down.
                        transformOrigin = TransformOrigin(0.5f, 0.917f) // pivot at bottom
                    }
                    .semantics {
                        contentDescription = eggA11y
                        role = Role.Image
                    },
            ) { drawEgg(draft.hue, EggWrap.RIBBON, true, wobble = 0.0) }
        }
        // The apostrophe pass is remembered per raw string, so it reruns only when the resource
        // text changes. The note is hidden from screen readers, since the egg and edit control
        // carry their own descriptions.
        val note: @Composable (Modifier) -> Unit = { m ->
            val rawHint = stringResource(R.string.pair_draft_note)
            val rendered = remember(rawHint) { curlyApostrophes(rawHint) }
            BasicText(
                rendered,
                m.rotate(-2f).semantics { hideFromAccessibility() },
                style = SelmelioType.hand(24f).copy(
                    textAlign = if (largeText) TextAlign.Center else TextAlign.Start,
                ),
            )
        }
        // The clickable gives the hint text a button role. The description replaces the visible
        // hint for screen readers.
        val edit: @Composable () -> Unit = {
            BasicText(
                editHint,
                Modifier
                    .clickable(role = Role.Button, onClick = onEdit)
                    .semantics { contentDescription = editA11y },
                style = SelmelioType.hand(18f),
            )
        }
        StickerCard(Modifier.fillMaxWidth(), Color(0xFFFFF4C8), 26.dp, 4.dp) {
            Column(
                Modifier.fillMaxWidth().padding(18.dp),
                horizontalAlignment = if (largeText) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                // The egg is a fixed 92 dp square, and this fixed size is what keeps the sway
                // pivot stable.
                egg(Modifier.size(92.dp))
                Spacer(Modifier.height(4.dp))
                note(Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                edit()
            }
        }
    } else if (draft.pairFirst) {
        val title: @Composable () -> Unit = {
            BasicText(
                "The egg unwraps after you pair, but you can still send hats.",
                style = SelmelioType.hand(19f),
            )
        }
        val onMakeFirstA11y = stringResource(R.string.pair_make_first_a11y)
        // Takes a modifier so the caller can widen it. Full width makes the whole row of the card
        // the tap target.
        val makeFirst: @Composable (Modifier) -> Unit = { m ->
            BasicText(
                "Make it happen",
                m
                    .clickable(role = Role.Button, onClick = onMakeFirst)
                    .semantics { contentDescription = onMakeFirstA11y },
                style = SelmelioType.hand(20f),
            )
        }
        // Unlike the egg card, this call passes no fourth argument, so StickerCard uses its own
        // default there.
        StickerCard(Modifier.fillMaxWidth(), Color(0xFFFFD9E6), 26.dp) {
            Column(
                Modifier.fillMaxWidth().padding(18.dp),
                horizontalAlignment = if (largeText) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                title()
                Spacer(Modifier.height(10.dp))
                makeFirst(Modifier.fillMaxWidth())
            }
        }
    }
}

/*
 * Composables that build a draft card on the pairing screen: an edit button, a card body that
 * places caller-supplied picture, label and footer slots in one of two layouts, and a decorative
 * pet drawing. The picture and label slots receive a Modifier, so the body decides their size and
 * the caller decides their content.
 */
@Composable
private fun DraftEditButton(onClick: () -> Unit, contentDesc: String, stateDesc: String) {
    // min-48dp touch target.
    Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
        SoftButton(
            stringResource(R.string.pair_draft_edit),
            Color.White,
            onClick,
            modifier =
                Modifier.semantics {
                    contentDescription = contentDesc
                    stateDescription = stateDesc
                },
        )
    }
}

@Composable
private fun BoxScope.DraftCardBody(
    stacked: Boolean,
    picture: @Composable (Modifier) -> Unit,
    label: @Composable (Modifier) -> Unit,
    footer: @Composable () -> Unit,
) {
    // When stacked, the picture fills the card width at 150dp tall, and label and footer sit
    // centred below it.
    if (stacked) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            picture(Modifier.fillMaxWidth().height(150.dp))
            label(Modifier)
            footer()
        }
    } else {
        // Side-by-side layout: the picture is fixed at 110 by 120dp and the text column takes
        // whatever width is left.
        Row(
            Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            picture(Modifier.size(width = 110.dp, height = 120.dp))
            // weight(1f) is usable here because this Column is a child of the Row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                label(Modifier)
                footer()
            }
        }
    }
}

/** Decorative pet sprite, hidden from accessibility services. */
@Composable
private fun DraftPetPreview(view: DraftView) {
    Canvas(Modifier.size(64.dp).clearAndSetSemantics { }) {
        // Only the hue comes from the draft; the mood is always HAPPY.
        drawPet(PetLook(hue = view.hue, mood = Mood.HAPPY), 0.0)
    }
}

/*
 * Builds parts of the pairing screen's draft card in Compose: a centred button whose label keeps
 * its last two words together, a layout that switches between a stacked pet preview and a row with
 * the label beside the field, and a helper that styles apostrophes. The layout runs inside a
 * BoxScope, so callers place it within a Box, and it takes the field and label as composable
 * slots. The field slot must apply the Modifier it is handed. Nothing here holds state; every
 * value comes from parameters or string resources.
 */
/**
 * The caller's modifier goes on the outer Box, while the button gets a fresh Modifier that carries
 * only the given content description.
 */
@Composable
private fun DraftCardButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier,
) {
    // A Box with a 48dp minimum height keeps the click target large enough;
    // the button is centred inside it.
    Box(
        modifier = modifier.heightIn(min = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A no-break space in place of the last space keeps the last two
        // words of the label on one line.
        var makeFirst = stringResource(R.string.pair_make_first)
        val lastSpace = makeFirst.lastIndexOf(' ')
        if (lastSpace > 0) {
            makeFirst = makeFirst.replaceRange(lastSpace, lastSpace + 1, "\u00a0")
        }
        SoftButton(
            text = makeFirst,
            fill = Color.White,
            onClick = onClick,
            modifier = Modifier.semantics { this.contentDescription = contentDescription },
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The draft card's layout: the pet preview stacked above the field while the
 * preview shows, otherwise the label beside the field in a row.
 */
@Composable
private fun BoxScope.DraftCardContent(
    showPreview: Boolean,
    previewView: DraftView,
    field: @Composable (Modifier) -> Unit,
    label: @Composable () -> Unit,
) {
    if (showPreview) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // clearAndSetSemantics with an empty block hides the drawing from accessibility
            // services. The pet is always drawn happy, in the hue of the DraftView passed in.
            Canvas(modifier = Modifier.size(80.dp).clearAndSetSemantics {}) {
                drawPet(PetLook(hue = previewView.hue, mood = Mood.HAPPY), 0.0)
            }
            // wrapContentWidth lets the field keep its own width, centred in the column.
            field(Modifier.wrapContentWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            label()
            // With fill = false the field may grow into the width the label leaves, but it only
            // takes the width it needs, so the centred arrangement still centres the pair.
            field(Modifier.weight(1f, fill = false))
        }
    }
}

/**
 * Walks the text one character at a time. Each U+2019 apostrophe is wrapped in a bold bodyFamily
 * span, and every other character is appended unstyled. For example, "it’s" gives "it", then a
 * bold "’", then "s". An empty string gives an empty AnnotatedString.
 */
fun curlyApostrophes(text: String): AnnotatedString = buildAnnotatedString {
    for (char in text) {
        if (char =='’') {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontFamily = bodyFamily)) {
                append(char)
            }
        } else {
            append(char)
        }
    }
}

/*
 * Draws the egg-wrap picker, which holds no selection state of its own. The caller passes the
 * current wrap in `selected` and gets taps back through `onPick`, so a pick only shows once the
 * caller updates `selected` and the picker recomposes. The `off` flag skips animation: it makes
 * the name label snap to its new value and is passed to every tile as `off`. The tile layout
 * is chosen from the measured width and the font scale.
 */
// Picker for the egg wrap: a heading, the wrap tiles in one row or in rows of
// three, and a label that names the selected wrap.
@Composable
private fun WrapPicker(selected: EggWrap, onPick: (EggWrap) -> Unit, off: Boolean) {
    val density = LocalDensity.current
    // Both strings are read here because `stringResource` is composable and cannot be called
    // inside the non-composable `semantics` lambda below.
    val rowDesc = stringResource(R.string.pair_wrap_row_a11y) + ". " +
        stringResource(R.string.pair_wrap_hint_a11y)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InkText(
            stringResource(R.string.pair_pick_wrap),
            SelmelioType.body(14f, FontWeight.Black)
                .copy(textAlign = TextAlign.Center),
            Modifier.semantics { heading() },
        )

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // All tiles go in one row only when the box is at least 308dp wide
            // and the font scale stays below 1.3; otherwise rows of three.
            val singleRow = maxWidth >= 308.dp && density.fontScale < 1.3f
            // Both layouts share this modifier, so the whole tile set is one selectable group with
            // one description, whichever layout is used.
            val rowModifier = Modifier
                .fillMaxWidth()
                .selectableGroup()
                .semantics { contentDescription = rowDesc }
            // For example, six 48dp tiles with 4dp gaps need 6*48+5*4 = 308dp.
            if (singleRow) {
                Row(
                    rowModifier,
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tiles follow the declaration order of `EggWrap`, and equality decides which
                    // tile is marked selected.
                    EggWrap.entries.forEach { w ->
                        WrapTile(w, selected = w == selected, width = 48.dp, height = 52.dp, onPick = onPick, off = off)
                    }
                }
            } else {
                Column(
                    rowModifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Seven entries would give rows of 3, 3 and 1. The short last row is centred
                    // by the row arrangement, and a full row is 3*64+2*10 = 212dp wide.
                    EggWrap.entries.chunked(3).forEach { rowWraps ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowWraps.forEach { w ->
                                WrapTile(
                                    w,
                                    selected = w == selected,
                                    width = 64.dp,
                                    height = 70.dp,
                                    onPick = onPick,
                                    off = off,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Name of the selected wrap, lowercased where the resources ask for it.
        var note = stringResource(wrapNames.getValue(selected))
        // `getValue` on the line above throws `NoSuchElementException` if `wrapNames` has no entry
        // for the selected wrap.
        if (booleanResource(R.bool.wrap_name_lowercase)) {
            // The current locale's casing rules are used, so letters whose lowercase differs by
            // language, such as Turkish I, come out as that language expects.
            note = note.lowercase(LocalLocale.current.platformLocale)
        }
        // The crossfade is keyed on the final string, so it fades over 150ms only when the shown
        // text changes. The polite live region lets screen readers announce the new name.
        Crossfade(
            note,
            animationSpec = if (off) snap() else tween(150),
            label = "wrapNote",
        ) { wrapNote ->
            InkText(
                wrapNote,
                SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                maxLines = 2,
            )
        }
    }
}

/*
 * Draws one egg-wrap choice as a radio-style tile that grows and tilts while selected, shrinks
 * while pressed, and reports a pick only when an unselected tile is tapped. The scale and tilt
 * animations share one spec factory keyed on off, so both snap together instead of springing when
 * off is true. The press interaction source feeds both the press scale and the selectable
 * modifier, tying the shrink to real touches. The inner canvas clears its own semantics so
 * accessibility reads only the tile's description.
 */
/* Selectable egg wrap tile; grows and tilts while selected, snaps instead of springing when motion is off */
@Composable
private fun WrapTile(
    wrap: EggWrap,
    selected: Boolean,
    width: Dp,
    height: Dp,
    onPick: (EggWrap) -> Unit,
    off: Boolean,
) {
    val haptic = LocalHapticFeedback.current
    val press = remember { MutableInteractionSource() }
    // Press scaling uses the same interaction source passed to selectable below, so it follows the
    // taps that selectable handles.
    val pressScale = pressScale(press, 0.94f, off)
    // remember(off) rebuilds the factory only when off flips; each call returns either snap or a
    // spring of stiffness 400 with the given damping ratio.
    val motion: (Float) -> FiniteAnimationSpec<Float> = remember(off) {
        { dampingRatio -> if (off) snap() else spring(dampingRatio = dampingRatio, stiffness = 400f) }
    }
    val scale by animateFloatAsState(
        if (selected) 1.08f else 1f,
        motion(0.5f),
        label = "wrapScale",
    )
    val tilt by animateFloatAsState(
        targetValue = if (selected) -4f else 0f,
        animationSpec = motion(0.5f),
        label = "wrapTilt",
    )
    // getValue throws if wrapNames has no entry for this wrap, so every wrap shown here needs a
    // name resource.
    val a11y = stringResource(R.string.pair_wrap_tile_a11y, stringResource(wrapNames.getValue(wrap)))
    Box(
        modifier = Modifier
            .size(width = width, height = height)
            .graphicsLayer {
                // Selection and press scales multiply, so with a press scale of 0.94 a pressed
                // selected tile lands near 1.08 × 0.94 ≈ 1.015.
                scaleX = scale * pressScale
                scaleY = scale * pressScale
                // Selected tiles rotate to -4 degrees, which is counterclockwise in graphicsLayer.
                rotationZ = tilt
            }
            .sticker(
                Color(if (selected) 0xFFFFD23F else 0xFFFFF4F8),
                14.dp,
                if (selected) 3.dp else 0.dp,
            )
            .selectable(
                selected = selected,
                interactionSource = press,
                indication = null,
                role = Role.RadioButton,
                onClick = {
                    if (!selected) {
                        // Tapping the already selected tile skips both the haptic and onPick, so
                        // reselecting never reports the same wrap again.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onPick(wrap)
                    }
                },
            )
            .semantics(mergeDescendants = false) {
                // TalkBack announces the wrap name
                contentDescription = a11y
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier
            .fillMaxSize()
            .padding(5.dp)
            .clearAndSetSemantics { },
        ) {
            // The preview always uses MINT and phase 0, so it stays still and looks the same
            // whatever hue the pair uses.
            drawEgg(Hue.MINT, wrap, true, wobble = 0.0)
        }
    }
}

