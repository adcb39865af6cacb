/*
 * Plays a full-screen cuddle animation over the home screen when a partner's cuddle arrives, and
 * closes it on any tap, Back or accessibility action. CuddleSceneHost asks the view model to play
 * the scene and shows whatever scene it exposes. CuddleScene runs three Animatable clocks (appear,
 * together, covered), which cuddleTransforms turns into offsets, an alpha and a scale; CuddleStage
 * and LeaningPet draw the two pets and the blanket from those values. The scene's entered flag
 * lives on the view model's UI object, so a scene shown again starts at its ending state. When
 * animations are off or forced still, every transform is pinned at the end.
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import java.time.Instant
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Test tags: the scene surface, the blanket layer, the stage. */
const val CUDDLE_SCENE_TAG = "cuddleScene"
const val CUDDLE_BLANKET_TAG = "cuddleBlanket"
const val CUDDLE_STAGE_TAG = "cuddleStage"

/** Semantics key that exposes the live [CuddleTransforms] of the scene. */
val CuddleTransformKey = SemanticsPropertyKey<CuddleTransforms>("CuddleTransform")

/** Derives the scene transforms from its clocks; [still] pins them at the ending state. */
fun cuddleTransforms(still: Boolean, together: Float, covered: Float, appear: Float) = CuddleTransforms(
    apartDp = if (still) 0f else (1f - together) * 12f,
    dropDp = if (still) 0f else -(1f - covered) * 30f,
    blanketAlpha = if (still) 1f else covered.coerceIn(0f, 1f),
    cardScale = if (still) 1f else 0.6f + 0.4f * appear,
)

/**
 * Shows `home`'s [HomeViewModel.CuddleSceneUi] as a full-screen overlay when [partnerOnly],
 * and asks the view model to play the scene when a cuddle arrives.
 */
@Composable
fun CuddleSceneHost(
    home: HomeViewModel,
    cuddleAt: Instant?,
    partnerOnly: Boolean,
    /** While held, the scene is not triggered. */
    held: Boolean = false,
    /** Holds the scene at its ending state, in addition to the system animation setting. */
    forceStill: Boolean = false,
) {
    // A new cuddleAt lets the view model decide whether to play the scene.
    LaunchedEffect(cuddleAt, partnerOnly, held) {
        // The effect runs again whenever any key changes, so releasing held with the same cuddleAt
        // retries the call; a null cuddleAt never triggers it.
        if (partnerOnly && !held && cuddleAt != null) home.playCuddleSceneIfDue()
    }
    // A null value means no scene is showing.
    val ui by home.cuddleScene.collectAsState()
    // When partnerOnly turns false the scene leaves composition and its remembered clocks are
    // discarded.
    if (partnerOnly) ui?.let { CuddleScene(it, onClose = home::closeCuddleScene, forceStill = forceStill) }
}

/**
 * The cuddle scene: a scrim, a white card with the cuddle stage, a title, a note,
 * and the tap-anywhere-to-close hint.
 */
@Composable
fun CuddleScene(scene: HomeViewModel.CuddleSceneUi, onClose: () -> Unit, forceStill: Boolean = false) {
    // System setting OR forceStill → hold the scene at its ending state.
    val still = rememberAnimationsOff() || forceStill
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Large text (fontScale 1.5 or more) switches the stage to its small size: 115 instead of 150
    // for pet height, and 132dp instead of 190dp for stage height.
    val small = LocalDensity.current.fontScale >= 1.5f

    // This is read again on every composition. Once the first effect sets entered, replay is
    // false, so a later restart of the still-keyed effect does not replay the clocks.
    val replay = !scene.entered
    // A fresh scene scales in from 0; a scene already entered starts fully shown.
    val appear = remember { Animatable(if (scene.entered) 1f else 0f) }
    // Clocks start at the ending state once the scene was entered, or when still.
    val together = remember { Animatable(if (replay && !still) 0f else 1f) }
    val covered = remember { Animatable(if (replay && !still) 0f else 1f) }

    // Runs once per entry into composition. Setting entered first means a re-shown scene skips the
    // haptic and the entrance.
    LaunchedEffect(Unit) {
        scene.entered = true
        if (replay) {
            // Entrance haptic.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // When still, the card only fades in over 250ms and the pet clocks are already at 1.
            // Otherwise the 0.65-damped spring overshoots, so the scale (0.6 + 0.4 × appear)
            // briefly goes past 1.
            if (still) appear.animateTo(1f, tween(250))
            else appear.animateTo(1f, spring(dampingRatio = 0.65f, stiffness = 195f))
        }
    }
    // Timeline: wait 300ms, then slide the pets together over 400ms, then at 700ms start the
    // blanket spring. If still becomes true midway, the effect is cancelled, but cuddleTransforms
    // ignores the clocks then anyway.
    LaunchedEffect(still) {
        if (replay && !still) {
            // The pets drift together, then the blanket drops in.
            delay(300)
            // The slide runs in a child coroutine so that the 400ms delay below runs alongside it.
            launch { together.animateTo(1f, tween(400)) }
            delay(400)
            covered.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 160f)) // damping 0.7
        }
    }

    // Worked example with every clock at 0.5: apart 6dp, blanket 15dp low at alpha 0.5, card scale
    // 0.8.
    val transforms = cuddleTransforms(still, together.value, covered.value, appear.value)

    // Dismiss: Back, tap-anywhere, and a11y all route here.
    val closing = remember { mutableStateOf(false) }
    // The closing flag turns repeated taps or Back presses during the fade into no-ops. onClose is
    // called only after the 250ms fade-out finishes.
    val close = {
        if (!closing.value) {
            closing.value = true
            scope.launch {
                // Fade the scene out, then close it.
                appear.animateTo(0f, tween(250))
                onClose()
            }
        }
    }
    // Stays enabled for as long as the scene is composed.
    BackHandler(onBack = close) // captures Back — the app must not exit under the scene

    val desc = androidx.compose.ui.res.stringResource(R.string.cuddle_a11y)
    val closeLabel = androidx.compose.ui.res.stringResource(R.string.cuddle_close_action)
    // Clamped because the appear spring can overshoot past 1.
    val appearAlpha = appear.value.coerceIn(0f, 1f)
    // clearAndSetSemantics collapses the scene into one accessibility node: its texts are replaced
    // by desc, and the node acts as a single close button.
    Box(
        Modifier
            .fillMaxSize()
            .testTag(CUDDLE_SCENE_TAG)
            // The whole surface is the dismiss target.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = close)
            .clearAndSetSemantics {
                contentDescription = desc
                role = Role.Button
                onClick(label = closeLabel) { close(); true } // single tap announces the close action
                // A polite live region announces the description when the scene appears.
                liveRegion = LiveRegionMode.Polite
                set(CuddleTransformKey, transforms)
            },
    ) {
        // Scrim: ink at 40%.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = appearAlpha }
                .background(Color(0xFF2B1236).copy(alpha = 0.40f)),
        )
        // Centering lives in the outer Box without a graphicsLayer, so the appear scale/alpha
        // below only transforms the card's own layer. safeDrawing keeps the card clear of
        // system bars and cutouts.
        Box(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Card: white sticker, 28dp corners, 6dp shadow; scales in from 0.6.
            Column(
                modifier = Modifier
                    .widthIn(max = 340.dp)
                    .graphicsLayer {
                        // The scale comes from the shared transforms and is applied about the
                        // layer's centre, so the card grows in place.
                        scaleX = transforms.cardScale
                        scaleY = transforms.cardScale
                        alpha = appearAlpha
                    }
                    .sticker(Color.White, radius = 28.dp, lift = 6.dp)
                    .verticalScroll(rememberScrollState()) // scrolls when the text is large
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The stage receives the same transforms as the card, so all parts read one set of
                // clock values.
                CuddleStage(scene.mine, scene.theirs, small, still, transforms)
                InkText(
                    androidx.compose.ui.res.stringResource(R.string.cuddle_title),
                    SelmelioType.shout(34f).copy(textAlign = TextAlign.Center),
                )
                InkText(
                    androidx.compose.ui.res.stringResource(R.string.cuddle_note),
                    SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
                )
                // The dismiss hint.
                InkText(
                    androidx.compose.ui.res.stringResource(R.string.cuddle_tap_close),
                    SelmelioType.body(12f, FontWeight.ExtraBold).copy(
                        color = SelmelioType.body(12f, FontWeight.ExtraBold).color.copy(alpha = 0.5f),
                        textAlign = TextAlign.Center,
                    ),
                    Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}

/** One pet on its board, sunk by [sink] and leaning [leanDegrees] about its feet. */
@Composable
fun LeaningPet(
    look: PetLook,
    heightDp: Float,
    leanDegrees: Float,
    clock: Double,
    calm: Boolean,
    modifier: Modifier = Modifier,
    /** "Lying on the blanket": the body sinks here as a fraction of board height (0..1). */
    sink: Float = 0f,
) {
    // Example: heightDp 150 gives a width of about 141.7dp.
    val w = 340f * heightDp / 360f // the board's natural aspect (340x360 art units)
    Canvas(modifier.size(w.dp, heightDp.dp)) {
        // Sink first; the lean below rotates about the sunk feet.
        val dy = size.height * sink
        // Translating before the rotation puts the pivot at the sunk feet. A sink of 0.20 on a
        // 150dp board moves the pet down 30dp.
        drawContext.transform.translate(top = dy)
        try {
            val pivot = Offset(size.width / 2f, size.height) // bottom centre: the feet
            // The size is saved so that it can be put back after drawPet, together with the canvas
            // state.
            val previousSize = drawContext.size
            drawContext.canvas.save()
            try {
                // Positive degrees turn clockwise: mine leans right (+6°), theirs leans left
                // (−6°), so their heads meet.
                drawContext.transform.rotate(leanDegrees, pivot)
                drawPet(look, clock, calm = calm)
            } finally {
                // The nested finally blocks undo the rotation, then the translation, in reverse
                // order, even if drawPet throws.
                drawContext.canvas.restore()
                drawContext.size = previousSize
            }
        } finally {
            // Undoes the sink so later drawing in this pass is not shifted.
            drawContext.transform.translate(top = -dy)
        }
    }
}

@Composable
fun CuddleStage(mine: PetLook, theirs: PetLook, small: Boolean, still: Boolean, t: CuddleTransforms) {
    val petHeight = if (small) 115f else 150f
    // Both pets read the same bob clock, so they bob in step.
    val bob = rememberBobClock(still)
    val stageShape = RoundedCornerShape(20.dp)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(if (small) 132.dp else 190.dp)
            .testTag(CUDDLE_STAGE_TAG)
            .clip(stageShape),
    ) {
        // Bed: gingham.
        Gingham(base = Color(0xFFC8D2FF), stripe = Color(0xFF2F4BFF).copy(alpha = 0.14f))
        // 150 gives about 141.67; 115 gives about 108.61.
        val w = 340f * petHeight / 360f // each board's width — the quilt's reference length

        // Two bodies leaning heads together (mirrored rotations); mine is composited first,
        // so theirs overlaps it on the right.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy((-40).dp), // overlap so the leans meet
            verticalAlignment = Alignment.Bottom,
        ) {
            // Mine is shifted left by apartDp and theirs right, so at together = 0 they stand 24dp
            // further apart than at rest.
            LeaningPet(
                mine, petHeight, leanDegrees = 6f, clock = bob.value, calm = still,
                sink = 0.20f, // "Lying on the blanket" — same depth as theirs
                modifier = Modifier
                    .graphicsLayer { translationX = -t.apartDp.dp.toPx() }, // drift in from 12dp apart
            )
            LeaningPet(
                theirs, petHeight, leanDegrees = -6f, clock = bob.value, calm = still,
                sink = 0.20f,
                modifier = Modifier.graphicsLayer { translationX = t.apartDp.dp.toPx() },
            )
        }

        // The blanket: drawn last (above both boards), spanning both, capped at the stage width.
        Canvas(
            Modifier
                .align(Alignment.BottomCenter)
                .offset(y = 6.dp)
                .size(min((w * 2f - 40f) * 1.08f, maxWidth.value).dp, (petHeight * 0.28f).dp)
                .testTag(CUDDLE_BLANKET_TAG)
                .graphicsLayer {
                    // The blanket starts 30dp low and transparent, then rises to 0 as covered
                    // reaches 1; spring overshoot can lift it slightly higher.
                    translationY = t.blanketLayerDp.dp.toPx()
                    alpha = t.blanketAlpha
                },
        ) {
            drawCuddleBlanket()
        }

        // The border is drawn last, in an overlay, so it sits on top of the clipped gingham, the
        // pets and the blanket.
        Box(Modifier.matchParentSize().border(3.dp, Color(0xFF2B1236), stageShape))
    }
}
