package com.selmelio.app.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.pressScale
import com.selmelio.core.model.Plan

// ═══════════════════════════════════════════════════════════════
// Jar card
// ═══════════════════════════════════════════════════════════════

/**
 * Tappable jar card showing how many ideas are in the jar. The whole card is one
 * control; tapping it calls [onOpen].
 */
@Composable
fun JarCard(
    todo: List<Plan>,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    // When true this card is the practice jar: it is worded differently when empty and
    // shows no cue then.
    practice: Boolean = false,
) {
    val reduceAnimations = rememberAnimationsOff()
    // Remembered so the same source lives across recompositions; clickable below writes presses
    // into it and pressScale reads those same presses.
    val pressSrc = remember { MutableInteractionSource() }
    val cardScale = pressScale(pressSrc, pressedFactor = 0.97f, reduceAnimations = reduceAnimations)
    val count = todo.size
    // The whole card is one tappable control: merge its children into a single
    // accessibility node so a screen reader reads the current idea count (not just
    // "button") and treats it as one button.
    val a11y = pluralStringResource(R.plurals.jar_a11y, count, count)
    val openHint = stringResource(R.string.jar_open_hint)

    // Modifiers apply outside-in. The width is capped at 440dp after filling. graphicsLayer scales
    // everything drawn after it, including the sticker and the body. A layer only changes drawing,
    // so the press scale never shifts surrounding layout.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 440.dp)
            .testTag("jar_card")
            .graphicsLayer { scaleX = cardScale; scaleY = cardScale }
            .clearAndSetSemantics {
                contentDescription = a11y
                role = Role.Button
                // Returning true reports the accessibility click as handled, and openHint is the
                // label given for that action.
                onClick(label = openHint) { onOpen(); true }
            }
            .sticker(Color(0xFFC8D2FF), radius = 22.dp, inkOffset = 4.dp)
            .clickable(interactionSource = pressSrc, indication = null, onClick = onOpen)
            .padding(12.dp),
    ) {
        JarCardBody(todo = todo, practice = practice)
    }
}

@Composable
fun JarCardBody(todo: List<Plan>, practice: Boolean = false) {
    val count = todo.size

    val a11yTitle = stringResource(R.string.jar_title)
    // For the practice jar an empty jar gets its own wording.
    val countLine = when {
        // when checks its branches top-down, so the practice case must come before the plain empty
        // case or it could never be reached. For example, count 0 with practice false falls to
        // jar_empty_line, and count 3 falls to the plural form.
        count == 0 && practice -> stringResource(R.string.practice_for_your_person)
        count == 0 -> stringResource(R.string.jar_empty_line)
        else -> pluralStringResource(R.plurals.jar_count, count, count)
    }
    // An empty practice jar shows no cue; otherwise an empty jar invites adding an idea
    // and a filled one invites a pull.
    val cueLine = if (practice && count == 0) null else {
        // For example, practice false with count 0 gives jar_add_idea, and any count above 0 gives
        // jar_pull whether or not practice is set.
        if (count == 0) stringResource(R.string.jar_add_idea) else stringResource(R.string.jar_pull)
    }

    val titleStyle = SelmelioType.body(17f, FontWeight.Black)
    val countStyle = SelmelioType.body(13f, FontWeight.ExtraBold).fade(0.70f)
    val cueStyle = SelmelioType.body(14f, FontWeight.Black)

    // Kept as a composable lambda so the column is emitted inside JarFitScene's text slot, using
    // the start padding computed further down.
    val words: @Composable (Modifier) -> Unit = { wordsModifier ->
        Column(
            modifier = wordsModifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = a11yTitle,
                style = titleStyle,
            )
            Text(
                text = countLine,
                style = countStyle,
            )
            // Only an empty practice jar reaches this with null, so its column has two lines
            // instead of three.
            if (cueLine != null) {
                Text(text = cueLine, style = cueStyle)
            }
        }
    }

    // BoxWithConstraints supplies maxWidth, so the jar geometry follows the width the card
    // actually gets.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val reduceAnimations = rememberAnimationsOff()
        val catfaceSizeDp = 64f
        // Lift the cat so it clears the jar's lid.
        val catLift = catfaceSizeDp * 0.72f
        // The jar's left edge plus half its track width is converted with toDp, so it is read as
        // pixels. For example, 40px plus half of a 200px track at density 2 gives 140px, a 70dp
        // start.
        val planes = juggleJarPlanes(
            jarWidth = maxWidth,
            jarTopY = Sp.md + JAR_LID_PEEK,
            jarBodyHeight = JAR_FIT_HEIGHT,
            catfaceSize = catfaceSizeDp.dp,
        )
        // The words sit with their LEFT edge at the centre of the jar's track.
        val textStartDp = with(androidx.compose.ui.platform.LocalDensity.current) {
            (planes.jarLeftX + planes.jarTrackWidth / 2).toDp()
        }
        // With a 64dp cat the lift is 46.08dp. It is added to the scene height and also taken back
        // as top padding, so the area below the padding stays CARD_SCENE_HEIGHT dp tall.
        JarFitScene(
            jarAsset = JAR_ASSET,
            jarFitHeight = JAR_FIT_HEIGHT,
            jarWidthFrac = JAR_WIDTH_FRAC,
            juggleBurstKey = 0,
            reduceAnimations = reduceAnimations,
            juggle = {
                Catface(
                    CatPose(tiltDeg = 0f, lift = 0.dp),
                    size = catfaceSizeDp.dp,
                    eyesOpen = true,
                    idle = !reduceAnimations,
                    modifier = Modifier.size(catfaceSizeDp.dp),
                )
            },
            textModifier = Modifier.align(Alignment.TopStart),
            jarModifier = Modifier.testTag("jar_art"),
            modifier = Modifier
                .fillMaxWidth()
                .height(CARD_SCENE_HEIGHT.dp + catLift.dp)
                .padding(top = catLift.dp),
            text = { words(Modifier.padding(start = textStartDp)) },
        )
    }
}
