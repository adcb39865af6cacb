/*
 * Renders the hatch scene: a fixed 72dp box holding the other pet at the bottom left, the egg and
 * the hatched pet stacked at the bottom centre, and a crossfading tag beneath it. The caller
 * computes one BabyTransforms value for every frame of motion, and this code only applies it
 * through graphicsLayer, so scaling and fading never change measured sizes. The same value is set
 * on the column's semantics under BabyTransformKey, which replaces any semantics below it. A test
 * can read the exact transforms from there. Small helpers read and write the state holders.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.selmelio.core.art.drawPet

/**
 * Per-frame values: scales and alphas are multipliers, otherDx is in dp and otherRotation is in
 * degrees around Z.
 */
private data class BabyTransforms(
    val eggScale: Float,
    val eggAlpha: Float,
    val babyScale: Float,
    val babyAlpha: Float,
    val otherDx: Float,
    val otherRotation: Float,
    val otherAlpha: Float,
)

/**
 * Carries the BabyTransforms applied in a frame, so it can be read back from the node's semantics
 * configuration.
 */
private val BabyTransformKey = SemanticsPropertyKey<BabyTransforms>("BabyTransform")

private fun babyHatchIntValue(frame: MutableIntState): Int = frame.intValue

/**
 * BabyHatchContent reads doneState through this during composition, so changing the flag
 * recomposes it with a new Crossfade target.
 */
private fun babyHatchFlag(flag: MutableState<Boolean>): Boolean = flag.value

/**
 * Setting the flag to true swaps the tag to the done text with a 200 ms crossfade.
 */
private fun setBabyHatchFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

/**
 * Hatch view: the egg and the hatched pet stacked in one box, the other pet beside them until
 * [hatched], and a tag below that switches to [doneText] once [doneState] is set.
 * The current [transforms] are exposed through the semantics under [BabyTransformKey].
 */
@Composable
private fun BabyHatchContent(
    modifier: Modifier,
    contentDescription: String,
    transforms: BabyTransforms,
    hatched: Boolean,
    baby: HatchedBaby,
    petProgress: State<Double>,
    eggAnimation: Animatable<Float, AnimationVector1D>,
    eggFrame: MutableIntState,
    doneState: MutableState<Boolean>,
    doneText: String,
) {
    Column(
        modifier = modifier
            .testTag("homeBabyHatch")
            .clearAndSetSemantics {
                // `this.` is needed because the contentDescription parameter shadows the semantics
                // property.
                this.contentDescription = contentDescription
                set(BabyTransformKey, transforms)
            },
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed size sets the stage, and a babyScale above 1 draws past it without growing it.
        Box(modifier = Modifier.size(72.dp)) {
            if (!hatched) {
                // The other pet, shown only until the hatch is over.
                Canvas(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .size(44.dp)
                        .testTag("homeBabyOther")
                        .graphicsLayer {
                            // Pivoting at the bottom centre keeps the pet's base on the ground
                            // line while it tips and slides.
                            transformOrigin = TransformOrigin(0.5f, 1f)
                            // The conversion uses the layer's density, so otherDx = -10 at density
                            // 2 gives -20 px, to the left.
                            translationX = transforms.otherDx.dp.toPx()
                            rotationZ = transforms.otherRotation
                            alpha = transforms.otherAlpha
                        },
                ) {
                    drawPet(baby.otherPet, babyHatchPetValue(petProgress), 0.0)
                }
            }
            Canvas(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .size(56.dp, 60.dp)
                    .graphicsLayer {
                        // With the same pivot, an eggScale of 0.5 leaves a 28×30dp egg still
                        // resting on the bottom edge.
                        transformOrigin = TransformOrigin(0.5f, 1f)
                        scaleX = transforms.eggScale
                        scaleY = transforms.eggScale
                        alpha = transforms.eggAlpha
                    }
                    .testTag("homeBabyHatchEgg"),
            ) {
                babyHatchEggDraw(eggAnimation, eggFrame, this)
            }
            // Declared after the egg, so where they overlap the Box draws the pet on top.
            Canvas(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .size(72.dp)
                    .graphicsLayer {
                        transformOrigin = TransformOrigin(0.5f, 1f)
                        scaleX = transforms.babyScale
                        scaleY = transforms.babyScale
                        alpha = transforms.babyAlpha
                    }
                    .testTag("homeBabyHatchPet"),
            ) {
                babyHatchPetDraw(baby, hatched, petProgress, this)
            }
        }
        // Shows "…!" until done, then the done text.
        androidx.compose.animation.Crossfade(
            targetState = babyHatchFlag(doneState),
            animationSpec = tween(200),
            label = "hatchTag",
        ) { done ->
            BabyTag(if (done) doneText else "\u2026!")
        }
    }
}
