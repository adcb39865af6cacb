/*
 * Draws the home-screen pet widget for a WidgetState at a given size as a Glance composable. It
 * chooses a caption from the height, then hands the size, font scale, caption and state kind to
 * WidgetLayout, whose results set the padding, picture height, text size, line count and whether
 * the pet picture and glow number appear. A WidgetArt backdrop fills the whole box. On top sits a
 * centred column: an optional pet picture, the caption chip, and, for Pet states only, a glow
 * meter. Tapping anywhere opens MainActivity.
 */
package com.selmelio.app.widget

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.selmelio.app.MainActivity
import com.selmelio.app.R

/**
 * Shared through chipStyle, so the caption and the glow number use one text colour.
 */
private val ink = ColorProvider(Color(0xFF2B1236))

/** Bold, centred sans-serif text in the ink colour used on the caption chip. */
fun chipStyle(sp: Float): TextStyle = TextStyle(
    color = ink,
    fontSize = sp.sp,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
    fontFamily = FontFamily.SansSerif,
)

/**
 * The size defaults to LocalSize.current, the size Glance is laying out for, and callers may pass
 * another size instead.
 */
@Composable
fun PetWidgetContent(state: WidgetState, size: DpSize = LocalSize.current) {
    val context = LocalContext.current
    // Passed with dp sizes to WidgetArt.backdrop and WidgetArt.meter.
    val density = context.resources.displayMetrics.density
    // Never shrink below the default text scale.
    val fontScale = maxOf(1f, context.resources.configuration.fontScale)
    // Heights under 150 dp get the compact caption. Its flag is true from a font scale of 1.15
    // upwards, so a user scale of 1.2 passes true, while 0.9 is lifted to 1 and passes false.
    val caption = if (size.height < 150.dp) {
        WidgetText.compactCaption(context, state, fontScale >= 1.15f)
    } else {
        WidgetText.caption(context, state)
    }
    // The caption is built first because WidgetLayout takes it as input. The last two arguments
    // mark the Pet and Loading states.
    val layout = WidgetLayout.of(
        size.width,
        size.height,
        fontScale,
        caption,
        state is WidgetState.Pet,
        state == WidgetState.Loading,
    )

    val backdrop = WidgetArt.backdrop(size.width, size.height, density, state)

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .semantics {
                // Screen readers get this one description for the whole widget, since every inner
                // image sets its contentDescription to null.
                contentDescription = WidgetText.description(context, state)
            }
            .clickable(
                actionStartActivity(
                    Intent(context, MainActivity::class.java),
                ),
            ),
    ) {
        // Declared first so it sits behind the column, and FillBounds stretches it to the box with
        // no regard for aspect ratio.
        Image(
            provider = ImageProvider(backdrop),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(
                    start = 12.dp,
                    top = 10.dp,
                    end = 17.dp,
                    bottom = layout.padBottom.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The picture is skipped when WidgetArt returns null or the layout hides it, and the 4
            // dp spacer only follows a shown picture.
            val pet = WidgetArt.picture(state, layout.petDp)?.takeIf { layout.showPet }
            if (pet != null) {
                Image(
                    provider = ImageProvider(pet),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .height(layout.petDp.dp),
                    // Fit keeps the whole picture visible inside the box.
                    contentScale = ContentScale.Fit,
                )
                Spacer(GlanceModifier.height(4.dp))
            }

            // Text size and line count come from the layout, so a long caption is cut at
            // layout.lines.
            Box(
                modifier = GlanceModifier
                    .background(ImageProvider(R.drawable.widget_chip))
                    .padding(horizontal = layout.padH.dp, vertical = 3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = caption,
                    style = chipStyle(layout.textSp),
                    maxLines = layout.lines,
                )
            }

            // The smart cast to Pet lets state.glow be read, and other states show no meter or
            // number.
            if (state is WidgetState.Pet) {
                Spacer(GlanceModifier.height(4.dp))
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // defaultWeight lets the meter take whatever width the optional number leaves.
                    // The image is drawn at layout.meterWidthDp by 12 and stretched by FillBounds
                    // to fit.
                    Image(
                        provider = ImageProvider(
                            WidgetArt.meter(layout.meterWidthDp, 12f, density, state.glow),
                        ),
                        contentDescription = null,
                        modifier = GlanceModifier.defaultWeight().height(12.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                    // The number uses the caption's style, right-aligned.
                    if (layout.showNumber) {
                        Spacer(GlanceModifier.width(6.dp))
                        Text(
                            text = state.glow.toString(),
                            style = chipStyle(layout.textSp)
                                .copy(textAlign = TextAlign.End),
                        )
                    }
                }
            }
        }
    }
}
