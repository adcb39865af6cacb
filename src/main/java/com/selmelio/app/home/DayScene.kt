/*
 * Shows a once-per-day scene card as a modal overlay above the home screen. DaySceneHost asks a
 * DaySceneGate which scene to show and keeps that answer in state until the card closes. It also
 * tells its caller whether the card is up. DaySceneCard draws a dimmed scrim, a card that scales
 * and fades in, and a close button. Every close path goes through one guarded requestClose, which
 * animates the progress back to zero before calling onClose. DayStage paints both pets in their
 * look for the scene over a gingham backdrop, in colors that inks picks from the scene kind.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.memoryLook
import com.selmelio.core.model.CoupleState
import com.selmelio.core.rules.DayScene
import kotlinx.coroutines.launch

const val DAY_SCENE_CLOSE_TAG = "daySceneClose"
const val DAY_SCENE_TAG = "daySceneCard"

/**
 * Semantics key that carries the card's current transform, so tests can read the animated scale
 * from the semantics tree.
 */
val DaySceneTransformKey = SemanticsPropertyKey<DaySceneTransform>("DaySceneTransform")

/** Card transform for an appear progress in 0..1: still shows the final scale; otherwise scale grows linearly from 0.6 to 1. */
fun daySceneTransform(still: Boolean, appear: Float): DaySceneTransform =
    if (still) DaySceneTransform(1f) else DaySceneTransform(0.6f + 0.4f * appear)

/**
 * Shows the day scene the gate presents for the couple and reports whether the card is showing.
 */
@Composable
fun DaySceneHost(
    gate: DaySceneGate,
    scene: DayScene?,
    couple: CoupleState?,
    waiting: Boolean,
    /** Renders the card without animation. */
    forceStill: Boolean = false,
    /** Told whether the card is showing; told false when the host leaves composition. */
    onShowingChange: (Boolean) -> Unit = {},
) {
    // Holds the scene the gate returned. It stays set until the card's onClose clears it, and the
    // gate is asked for a new answer only while it is null.
    var showing by remember { mutableStateOf<DayScene?>(null) }
    // rememberUpdatedState makes the lambda handed to the gate read the current waiting flag, not
    // the value captured when the effect started.
    val latestWaiting by rememberUpdatedState(waiting)
    // The effect is keyed by dayStamp(scene) rather than by the scene object, and the key is null
    // when there is no scene.
    val sceneKey = scene?.let { dayStamp(it) }
    // Asks the gate again whenever the day stamp, the waiting flag or the couple changes.
    LaunchedEffect(sceneKey, waiting, couple?.id) {
        // A card already on screen is never replaced here. After it closes, clearing showing does
        // not restart this effect, so the gate is asked again only once one of the three keys
        // changes.
        if (showing == null) showing = gate.present(scene, couple?.id) { latestWaiting }
    }
    // A scene without a couple is not drawn, so that case also counts as not showing.
    val isShowing = showing != null && couple != null
    // Reports once on first composition and then only when the combined flag changes.
    LaunchedEffect(isShowing) {
        onShowingChange(isShowing)
    }
    // Keyed on Unit, so the false report fires only when the host leaves composition, including
    // when it leaves while the card is still up.
    DisposableEffect(Unit) {
        onDispose { onShowingChange(false) }
    }
    val shownScene = showing
    if (shownScene != null && couple != null) DaySceneCard(shownScene, couple, onClose = { showing = null }, forceStill = forceStill)
}

/**
 * Draws the scene as a modal card whose scale and alpha both follow one Animatable progress, where
 * 0 is hidden and 1 is fully shown.
 */
@Composable
fun DaySceneCard(scene: DayScene, couple: CoupleState, onClose: () -> Unit, forceStill: Boolean = false) {
    val view = LocalView.current
    // When still is true, the spring and the scale change are dropped but a short fade remains.
    // This holds whether rememberAnimationsOff() is true or forceStill is set.
    val still = rememberAnimationsOff() || forceStill
    // At a font scale of 1.5 or more, the stage, the pets and the emoji shrink so the card still
    // fits.
    val bigText = LocalDensity.current.fontScale >= 1.5f
    val scope = rememberCoroutineScope()
    val appear = remember { Animatable(0f) }
    val focusRequester = remember { FocusRequester() }
    val scrimSource = remember { MutableInteractionSource() }
    val closeSource = remember { MutableInteractionSource() }
    val cardSource = remember { MutableInteractionSource() }
    // closing makes requestClose act only once. The scrim, the card, the close button, the back
    // press and the accessibility actions can all call it, but only the first call launches the
    // close animation and onClose.
    var closing by remember { mutableStateOf(false) }
    // Runs the close animation once, then calls onClose.
    val requestClose: () -> Unit = remember(scope, appear, onClose) {
        {
            if (!closing) {
                closing = true
                scope.launch {
                    // Animatable's default spring is used here. If the entry animation is still
                    // running, this call cancels it and reverses from the current value.
                    appear.animateTo(0f)
                    onClose()
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        // Gives a long-press haptic as the card appears.
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // Request focus after the first frame.
        withFrameNanos { }
        // requestFocus throws while the requester is not yet attached to a focusable node. That is
        // why it waits one frame first and still wraps the call in runCatching.
        runCatching { focusRequester.requestFocus() }
        // With reduced motion this is a plain 250 ms tween. Otherwise a spring with damping 0.6
        // overshoots past 1 before settling.
        if (still) appear.animateTo(1f, animationSpec = tween(250))
        else appear.animateTo(1f, animationSpec = spring(dampingRatio = 0.6f, stiffness = 200f))
    }
    BackHandler(onBack = requestClose)

    // Clamped because the underdamped spring overshoots above 1, which would push alpha out of
    // range and the scale past 1. Example: at p = 0.5 the scale is 0.6 + 0.4 × 0.5 = 0.8 and alpha
    // is 0.5. When still is true, the scale stays 1 while alpha still follows p.
    val p = appear.value.coerceIn(0f, 1f)
    val cardTransform = daySceneTransform(still, p)
    val inks = inks(scene.props)
    val closeName = stringResource(R.string.close)
    val cardName = stringResource(R.string.cuddle_close_action)
    // The card's whole spoken description, title then emoji, because clearAndSetSemantics hides
    // the texts inside the card.
    val cardDescription = scene.title + " " + scene.emoji

    // The scrim fades in with the same progress and is removed from semantics, so screen-reader
    // users close the card through the card itself or the close button.
    Box(Modifier.fillMaxSize()) {
        // Tap anywhere outside the card to close.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = p }
                .background(Color(0xFF2B1236).copy(alpha = .4f))
                .clickable(interactionSource = scrimSource, indication = null, onClick = requestClose)
                .clearAndSetSemantics {},
        )

        // Card centered inside the safe drawing area.
        Box(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card is capped at 340 dp wide. graphicsLayer scales around the center without
            // changing layout, so the card grows in place.
            Box(
                Modifier
                    .widthIn(max = 340.dp)
                    .graphicsLayer { scaleX = cardTransform.scale; scaleY = cardTransform.scale; alpha = p },
                contentAlignment = Alignment.TopStart,
            ) {
                // Scrolls so the whole card stays reachable on short screens or with large text.
                // The 12 dp top padding leaves room for the washi tape, which sticks 10 dp above
                // the card.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
                    Box(
                        Modifier
                            // Focusable so the card can take focus once it appears.
                            .focusRequester(focusRequester)
                            .focusable()
                            .clickable(interactionSource = cardSource, indication = null, onClick = requestClose)
                            .testTag(DAY_SCENE_TAG)
                            .clearAndSetSemantics {
                                contentDescription = cardDescription
                                heading()
                                role = Role.Button
                                // Tapping the card also closes it, and accessibility services see
                                // that as a labelled click action.
                                onClick(label = cardName) { requestClose(); true }
                                // A polite live region announces the card when it appears without
                                // interrupting speech already in progress.
                                liveRegion = LiveRegionMode.Polite
                                // Updated on every recomposition, so tests see the transform at
                                // the current progress.
                                this[DaySceneTransformKey] = cardTransform
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column(
                            Modifier
                                .sticker(Color.White, radius = 28.dp, lift = 6.dp)
                                // Dashed border drawn inset over the card content.
                                .drawWithContent {
                                    drawContent()
                                    // The border is inset 7 dp on each side. Each dash is 0.1 px
                                    // long with a 7 dp gap, and the round cap on the 3 dp stroke
                                    // turns every dash into a dot about 3 dp across.
                                    val d = 7.dp.toPx()
                                    drawRoundRect(
                                        color = Color(0xFF2B1236).copy(alpha = .45f),
                                        topLeft = Offset(d, d),
                                        size = Size(size.width - 2f * d, size.height - 2f * d),
                                        cornerRadius = CornerRadius(20.dp.toPx()),
                                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.1f, 7.dp.toPx()))),
                                    )
                                }
                                .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The stage and the emoji shrink with large text, while the title
                            // keeps its 34 size.
                            DayStage(scene = scene, couple = couple, bigText = bigText, still = still, inks = inks)
                            InkText(
                                scene.emoji,
                                SelmelioType.body(if (bigText) 36f else 44f).copy(textAlign = TextAlign.Center),
                                Modifier.padding(top = 4.dp),
                            )
                            InkText(scene.title, SelmelioType.shout(34f).copy(textAlign = TextAlign.Center))
                            val closeHint = stringResource(R.string.cuddle_tap_close)
                            val hintStyle = SelmelioType.body(12f, FontWeight.ExtraBold)
                            // The hint reuses the body style's own color at half alpha, so it
                            // reads as secondary text.
                            InkText(
                                closeHint,
                                hintStyle.copy(color = hintStyle.color.copy(alpha = .5f), textAlign = TextAlign.Center),
                                Modifier.padding(top = 2.dp),
                            )
                        }
                        // Washi tape across the top edge of the card.
                        WashiTape(
                            width = 64.dp,
                            modifier = Modifier.align(Alignment.TopCenter).offset(y = (-10).dp),
                            tint = inks.tape,
                            rotation = -4f,
                        )
                    }
                }
                // Close button: a 44dp touch target around a smaller sticker on the card's corner.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 8.dp, y = 4.dp)
                        .size(44.dp)
                        .testTag(DAY_SCENE_CLOSE_TAG)
                        .clickable(interactionSource = closeSource, indication = null, onClick = requestClose)
                        .clearAndSetSemantics {
                            contentDescription = closeName
                            role = Role.Button
                            onClick(label = closeName) { requestClose(); true }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A 34 dp sticker with a 17 dp corner is a full circle. The outer 44 dp box
                    // around it is the touch target, offset 8 dp right and 4 dp down from the
                    // card's top-end corner.
                    Box(Modifier.size(34.dp).sticker(Color(0xFFFFF4F8), radius = 17.dp, lift = 2.dp), contentAlignment = Alignment.Center) {
                        InkText("\u2715", SelmelioType.body(14f, FontWeight.Black))
                    }
                }
            }
        }
    }
}

/**
 * Gives each scene kind three colors: the gingham base, the gingham stripe and the washi tape. The
 * when has no else branch, so a new Scene value will not compile until it gets its own colors.
 */
private fun inks(scene: DayScene.Scene): SceneInks = when (scene) {
    DayScene.Scene.REUNION -> SceneInks(Color(0xFFC9F5DF), Color(0xFF3DDC97).copy(alpha = .2f), Color(0xFF3DDC97).copy(alpha = .7f))
    DayScene.Scene.BIRTHDAY -> SceneInks(Color(0xFFFFD9E6), Color(0xFFFF4D3D).copy(alpha = .18f), Color(0xFFFFD23F).copy(alpha = .8f))
    DayScene.Scene.ANNIVERSARY -> SceneInks(Color(0xFFFFE3EE), Color(0xFFFF5FA2).copy(alpha = .22f), Color(0xFFFF5FA2).copy(alpha = .7f))
}

/**
 * Draws the stage: a clipped gingham panel with both pets standing on its bottom edge, framed by a
 * dark border.
 */
@Composable
private fun DayStage(scene: DayScene, couple: CoupleState, bigText: Boolean, still: Boolean, inks: SceneInks) {
    // Both the bob clock and drawPet receive still, so reduced motion reaches the pets too.
    val bob by rememberBobClock(still)
    val shape = RoundedCornerShape(20.dp)

    // The stage is 190 dp tall, or 130 dp with large text, so it holds the 150 dp or 100 dp pets.
    Box(Modifier.fillMaxWidth().height(if (bigText) 130.dp else 190.dp).clip(shape)) {
        Gingham(base = inks.base, stripe = inks.stripe)

        // Both pets in their look for the day, side by side.
        Row(Modifier.align(Alignment.BottomCenter), horizontalArrangement = Arrangement.spacedBy(-10.dp), verticalAlignment = Alignment.Bottom) {
            // The user's pet comes first in the row and the partner's pet second. Each is drawn in
            // the look memoryLook builds from the same scene props.
            listOf(couple.myPet, couple.theirPet).forEach { pet ->
                val look = pet.memoryLook(scene.props)
                Canvas(Modifier.size(if (bigText) 100.dp else 150.dp)) {
                    drawPet(look, bob, calm = still)
                }
            }
        }
        // Drawn last so the border sits over the gingham and the pets, using the same shape as the
        // clip so the edges line up.
        Box(Modifier.matchParentSize().border(3.dp, Color(0xFF2B1236), shape))
    }
}
