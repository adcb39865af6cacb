/*
 * Renders the Poke widget tile with Glance. With no poke button it shows only the pet card.
 * Otherwise a gingham backdrop covers the whole tile, and a row splits it into a fixed-width card
 * column and a clickable poke button that fills the rest. PokeLayout.of turns the tile size, font
 * scale and label into the card width, button width, icon size, text size and line count, and
 * every element below reads from that one result. Tapping the button runs PokeAction as a
 * callback, and state.sent picks both the label and the button art.
 */
package com.selmelio.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.Text
import com.selmelio.core.model.GestureKind

@Composable
internal fun PokeWidgetContent(state: PokeWidgetState) {
    val context = LocalContext.current
    val widgetSize = LocalSize.current
    val poke = state.poke
    // Without a poke button the tile shows just the pet card.
    if (poke == null) {
        PetWidgetContent(state.card, widgetSize)
        return
    }
    // Density goes to every WidgetArt call along with the dp sizes.
    val density = context.resources.displayMetrics.density
    // Font scale is clamped to at least 1, so a reduced system font such as 0.85 is sized as 1 and
    // never gives the label less room than default text.
    val fontScale = maxOf(1f, context.resources.configuration.fontScale)
    // The label is built before the layout because PokeLayout sizes the text and line count around
    // this exact string.
    val label = PokeText.label(context, state.sent)
    val layout = PokeLayout.of(widgetSize.width, widgetSize.height, fontScale, label)
    // One backdrop spans the whole tile behind both the card and the button.
    Box(modifier = GlanceModifier.fillMaxSize()) {
        Image(
            provider = ImageProvider(WidgetArt.gingham(widgetSize.width, widgetSize.height, density)),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = GlanceModifier.width(layout.cardW.dp).fillMaxHeight(),
            ) {
                // The card is given the column width and the full tile height, not the whole
                // widget size, so it lays out for its narrower slot.
                PetWidgetContent(state.card, DpSize(layout.cardW.dp, widgetSize.height))
            }
            // The button takes whatever width remains after the card via defaultWeight. Its
            // semantics description is the only accessible text here, since all the images pass a
            // null description.
            Box(
                modifier = GlanceModifier
                    .defaultWeight()
                    .fillMaxHeight()
                    .semantics { contentDescription = PokeText.description(context, poke, state.sent) }
                    .clickable(actionRunCallback<PokeAction>()),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    provider = ImageProvider(
                        WidgetArt.pokeButton(layout.buttonW, widgetSize.height, density, state.sent),
                    ),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
                Column(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        // Uneven insets fit the icon and label to the button art.
                        .padding(start = 9.dp, top = 12.dp, end = 14.dp, bottom = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A zero icon size from the layout drops both the icon and its 4dp spacer, so
                    // no empty gap sits above the label.
                    if (layout.iconDp > 0f) {
                        Image(
                            provider = ImageProvider(WidgetArt.gestureIcon(GestureKind.POKE, layout.iconDp, density)),
                            contentDescription = null,
                            modifier = GlanceModifier.size(layout.iconDp.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Spacer(modifier = GlanceModifier.height(4.dp))
                    }
                    // Line count and text size both come from the layout computed for this label.
                    Text(
                        text = label,
                        maxLines = layout.lines,
                        style = chipStyle(layout.textSp),
                        modifier = GlanceModifier.padding(vertical = 2.dp),
                    )
                }
            }
        }
    }
}
