/*
 * Renders a preview card for a PapercraftModel. It reads the model's names, mood, paper size and
 * prepared page to build an accessible label and size the card. A spinner shows while prepared is
 * null, and AnimatedContent swaps in the drawn page once it arrives. The off flag removes the tilt
 * and uses a plainer, shorter animation.
 */
package com.selmelio.app.me

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.sticker
import com.selmelio.core.zine.PaperMood
import com.selmelio.core.zine.ZinePaper
import com.selmelio.core.zine.drawPapercraftPage

// Draws the paper preview: a labelled, sticker-framed box (tilted unless `off`) that
// animates between the loading spinner and the rendered papercraft page.
@Composable
private fun Preview(model: PapercraftModel, off: Boolean) {
    val names = model.names
    val label = when {
        // Names appear in the label only when the list holds exactly two non-null entries;
        // otherwise a name-free string chosen by mood is used, which keeps the later !! accesses
        // from failing.
        names.size != 2 || names[0] == null || names[1] == null ->
            stringResource(if (model.mood == PaperMood.RADIANT) R.string.paper_preview_radiant else R.string.paper_preview_gremlin)

        model.mood == PaperMood.RADIANT -> stringResource(R.string.paper_preview_names_radiant, names[0]!!, names[1]!!)
        else -> stringResource(R.string.paper_preview_names_gremlin, names[0]!!, names[1]!!)
    }
    // The font is loaded once per Context and reused across recompositions instead of being
    // fetched on every pass.
    val typeface = LocalContext.current.let { ctx ->
        remember(ctx) {
            ResourcesCompat.getFont(ctx, R.font.bagel_fat_one_regular)
        }
    }
    // The letter flag picks LETTER or A4, and aspect is that page's height divided by its width.
    val size = if (model.letter) ZinePaper.LETTER.size else ZinePaper.A4.size
    val aspect = (size.height / size.width).toFloat()
    Box(
        Modifier
            .widthIn(max = 360.dp)
            .fillMaxWidth()
            .graphicsLayer { rotationZ = if (off) 0f else -1f }
            .sticker(Color.White, 18.dp, 3.dp)
            .padding(10.dp)
            .aspectRatio(aspect)
            .testTag("paper-preview")
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Image
            },
        contentAlignment = Alignment.Center,
    ) {
        AnimatedContent(
            targetState = model.prepared,
            transitionSpec = {
                if (off) {
                    // With off set, a plain 200 ms crossfade is used; otherwise the incoming page
                    // fades in over 280 ms while growing from 96% scale.
                    fadeIn(tween(200)) togetherWith fadeOut(tween(200))
                } else {
                    (fadeIn(tween(280, easing = FastOutSlowInEasing)) +
                        scaleIn(tween(280, easing = FastOutSlowInEasing), initialScale = 0.96f)) togetherWith
                        fadeOut(tween(280))
                }
            },
            label = "paper-page",
        ) { prepared ->
            if (prepared == null) {
                // The spinner's own semantics are cleared because the outer box already reports
                // the label as a single image.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    InkSpinner(28.dp, modifier = Modifier.clearAndSetSemantics { })
                }
            } else {
                Canvas(Modifier.fillMaxSize()) {
                    // Uniform scale from page units to pixels, so the page fills the canvas width
                    // and keeps its proportions; for example, a 300 px canvas and a 600-unit page
                    // give 0.5.
                    val scale = this.size.width / prepared.layout.page.width.toFloat()
                    val canvas = drawContext.canvas
                    val previousSize = drawContext.size
                    canvas.save()
                    // The finally block undoes the scale transform and restores the saved draw
                    // size even if page drawing throws, so later drawing on this canvas is
                    // unaffected.
                    try {
                        drawContext.transform.scale(scale, scale, Offset.Zero)
                        drawPapercraftPage(this, prepared.layout, prepared.geometry, model.names, typeface)
                    } finally {
                        canvas.restore()
                        drawContext.size = previousSize
                    }
                }
            }
        }
    }
}
