/*
 * Builds the app's full-screen sheet and the small buttons used on it. PaperSheet opens a dialog
 * that draws edge to edge. It fades and slides its paper in through one Animatable that is read
 * only in a graphics layer. It then stacks a header, the body, an error banner and a caller
 * overlay in that drawing order. The header takes one of three layouts: a custom measure policy
 * when there is a header action, a stacked column at large font scale, or a plain row. All three
 * share one drawn close button.
 */
package com.selmelio.app.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.selmelio.app.R

/**
 * Stroke color shared by the cross and plus glyphs drawn on canvases below.
 */
private val Ink: Color get() = Color(0xFF2B1236)

/**
 * A full-screen paper sheet shown in its own dialog: a title header with a drawn close button, the
 * [body] filling the rest, an error banner near the top and an optional [overlay] drawn over everything.
 * The sheet fades and slides up on open unless animations are turned off.
 */
@Composable
fun PaperSheet(
    title: String,
    onClose: () -> Unit,
    banner: String?,
    onDismissBanner: () -> Unit,
    overlay: @Composable () -> Unit = {},
    bannerSpoken: String? = null,
    closeTarget: Dp = 44.dp,
    stackTitleAtLargeText: Boolean = false,
    headerAction: (@Composable () -> Unit)? = null,
    darkBarIcons: Boolean = false,
    body: @Composable () -> Unit,
) {
    val animationsOff = rememberAnimationsOff()
    // Starting at 1 when animations are off leaves the sheet fully shown from the first frame. The
    // effect below then has nothing to run.
    val appear = remember { Animatable(if (animationsOff) 1f else 0f) }
    // Keyed on Unit, so the fade runs once when the sheet enters composition. A later change in
    // animationsOff does not restart or skip it.
    LaunchedEffect(Unit) {
        if (!animationsOff) appear.animateTo(1f, tween(280))
    }
    // With usePlatformDefaultWidth off, the dialog window spans the screen. With
    // decorFitsSystemWindows off, content draws under the system bars, which is why the column
    // pads itself by safeDrawing insets. Back presses reach onClose through onDismissRequest.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val closeLabel = stringResource(R.string.chat_a11y_close)
        val view = LocalView.current
        if (darkBarIcons) {
            // Light system bars so their icons draw dark over the paper.
            SideEffect {
                // The safe cast yields null when the view's parent does not provide a dialog
                // window, and then the bar colors are left alone. SideEffect repeats this after
                // every recomposition.
                val window = (view.parent as? DialogWindowProvider)?.window
                if (window != null) {
                    val controller = WindowCompat.getInsetsController(window, view)
                    controller.isAppearanceLightStatusBars = true
                    controller.isAppearanceLightNavigationBars = true
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFFFF4F8))
                .graphicsLayer {
                    // Reading appear.value inside the layer block means each animation frame only
                    // redraws the layer and does not recompose. At 0.5 the sheet is half
                    // transparent and sits 40dp lower.
                    alpha = appear.value
                    translationY = (1f - appear.value) * 80.dp.toPx()
                },
        ) {
            // Insets and IME padding keep the header and body clear of the system bars and the
            // keyboard. The banner box below pads itself separately.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding(),
            ) {
                // One lambda is reused by all three header layouts, so the close button looks and
                // behaves the same in each.
                val close: @Composable () -> Unit = {
                    Canvas(
                        Modifier
                            .size(closeTarget, closeTarget)
                            .clearAndSetSemantics {
                                // clearAndSetSemantics replaces the canvas semantics with a single
                                // labeled button whose accessibility click also calls onClose. The
                                // null indication means a tap shows no ripple. The padding shrinks
                                // the sticker inside the touch target. At the default 44dp it is
                                // 2dp across and 3dp down, which leaves a 40 by 36dp sticker.
                                contentDescription = closeLabel
                                role = Role.Button
                                onClick {
                                    onClose()
                                    true
                                }
                            }
                            .clickable(remember { MutableInteractionSource() }, null, onClick = onClose)
                            .padding(
                                horizontal = if (closeTarget >= 48.dp) 4.dp else 2.dp,
                                vertical = (if (closeTarget >= 48.dp) 5f else 3f).dp,
                            )
                            .sticker(Color.White, 14.dp, 2.dp),
                    ) {
                        // Drawn cross, sized in dp so it stays the same at any target size.
                        val u = density
                        val c = size.center
                        // The arms reach 7dp from the center on each axis. At density 2 the first
                        // line runs from 14px up-left to 14px down-right of the center, with a 6px
                        // stroke.
                        drawLine(Ink, c + Offset(-7 * u, -7 * u), c + Offset(7 * u, 7 * u), strokeWidth = 3 * u, cap = StrokeCap.Round)
                        drawLine(Ink, c + Offset(7 * u, -7 * u), c + Offset(-7 * u, 7 * u), strokeWidth = 3 * u, cap = StrokeCap.Round)
                    }
                }
                if (headerAction != null) {
                    SheetHeader(
                        title = {
                            InkText(title, SelmelioType.shout(28f), Modifier.semantics { heading() })
                        },
                        action = headerAction,
                        close = close,
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                    )
                } else {
                    // Stacking needs both the flag and a font scale of at least 1.5. At scale 1.3
                    // the plain row is used even when stackTitleAtLargeText is true.
                    val stack = stackTitleAtLargeText && LocalDensity.current.fontScale >= 1.5f
                    if (stack) {
                        // At large text the title gets its own full-width line under the close button.
                        Column(
                            Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                        ) {
                            Box(Modifier.align(Alignment.End)) { close() }
                            InkText(
                                title.replace("-", "-\u200b"),
                                SelmelioType.shout(28f),
                                Modifier.fillMaxWidth().semantics {
                                    heading()
                                    contentDescription = title
                                },
                            )
                        }
                    } else {
                        Row(
                            Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) lets the title take whatever width the close button and
                            // the 10dp gap leave, so a long title wraps instead of pushing the
                            // button off screen.
                            InkText(title, SelmelioType.shout(28f), Modifier.weight(1f).semantics { heading() })
                            close()
                        }
                    }
                }
                // The body gets all height left under the header, after the insets and IME
                // padding.
                Box(Modifier.weight(1f).fillMaxWidth()) { body() }
            }
            // This box comes after the column inside the same Box, so the banner draws over the
            // header and body. It sits 64dp below the top safe inset.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(top = 64.dp),
            ) {
                ErrorBanner(banner, onDismissBanner, spoken = bannerSpoken)
            }
            // Drawn last, the overlay covers everything, including the banner.
            overlay()
        }
    }
}

/** A plain tappable text button. */
@Composable
fun SoftButton(text: String, onClick: () -> Unit) {
    // This variant has no sticker background; its 44dp minimum height and padding form the tap
    // area. The role goes straight to clickable, so the text itself serves as the label.
    InkText(
        text,
        SelmelioType.body(15f, FontWeight.Black),
        Modifier
            .heightIn(min = 44.dp)
            .clickable(remember { MutableInteractionSource() }, null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/** A text button on a sticker of the given [fill]; shown half-transparent when not [enabled]. */
@Composable
fun SoftButton(
    text: String,
    fill: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Unspecified,
    enabled: Boolean = true,
) {
    val style = SelmelioType.body(15f, FontWeight.Black).copy(textAlign = textAlign)
    // The caller's modifier is applied outermost. graphicsLayer comes before sticker, so the 0.5
    // alpha dims the sticker and the text together. With enabled false, clickable ignores taps.
    InkText(
        text,
        style,
        modifier
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }
            .heightIn(min = 44.dp)
            .sticker(fill, 16.dp, 2.dp)
            .clickable(
                remember { MutableInteractionSource() },
                null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
    )
}

/** A white sticker button with a drawn plus glyph and a label. */
@Composable
fun SheetAddButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // clearAndSetSemantics folds the glyph and the label text into one button node spoken as
    // label. Its accessibility click calls the same onClick as a tap.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
                this.onClick {
                    onClick()
                    true
                }
            }
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .sticker(Color.White, 14.dp, 2.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tiny plum plus glyph.
        Canvas(Modifier.size(14.dp)) {
            val u = density
            val m = size.center
            // Both arms reach 6dp from the center of the 14dp canvas, with a 3dp stroke.
            drawLine(Ink, m.copy(x = m.x - 6 * u), m.copy(x = m.x + 6 * u), strokeWidth = 3 * u, cap = StrokeCap.Round)
            drawLine(Ink, m.copy(y = m.y - 6 * u), m.copy(y = m.y + 6 * u), strokeWidth = 3 * u, cap = StrokeCap.Round)
        }
        InkText(label, SelmelioType.body(14f, FontWeight.Black))
    }
}

/** Lays out the title, the header action and the close button in one row. */
@Composable
private fun SheetHeader(
    title: @Composable () -> Unit,
    action: @Composable () -> Unit,
    close: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The policy holds no state; remember keeps one instance across recompositions.
    val measurePolicy = remember { SheetHeaderMeasurePolicy() }
    Layout(
        content = {
            title()
            action()
            close()
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * Measures three children in a fixed order: close button first, then action, then title. Each
 * later child gets only the width the earlier ones left. All three are centered vertically in a
 * row as tall as the tallest child.
 */
private class SheetHeaderMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Indexes follow the content order in SheetHeader, so the layout needs exactly title,
        // action and close, in that order.
        val title = measurables[0]
        val action = measurables[1]
        // Dropping the minimums lets each child be narrower or shorter than the header itself.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // The close button is measured first with no width limit beyond the header's, because its
        // width is reserved before the others are sized.
        val close = measurables[2].measure(loose)
        val gap = 8.dp.roundToPx()
        val width = constraints.maxWidth
        // The action keeps its own width, so the title only takes what is left beside it and the close button.
        val actionPlaced = action.measure(
            loose.copy(maxWidth = (width - close.width - gap).coerceAtLeast(0)),
        )
        // For example, with width 360, close 44, action 100 and gap 8, the action may take up to
        // 308 and the title up to 200. Widths below zero are clamped to 0.
        val titlePlaced = title.measure(
            loose.copy(maxWidth = (width - close.width - actionPlaced.width - 2 * gap).coerceAtLeast(0)),
        )
        // The row is as tall as its tallest child, and each child is centered in it on its own.
        val rowHeight = maxOf(titlePlaced.height, actionPlaced.height, close.height)
        val actionY = (rowHeight - actionPlaced.height) / 2
        return layout(width, rowHeight) {
            // The action sits one gap to the left of the close button, and the close button is
            // flush with the end edge. placeRelative mirrors these positions in right-to-left
            // layouts.
            actionPlaced.placeRelative(width - close.width - gap - actionPlaced.width, actionY)
            titlePlaced.placeRelative(0, (rowHeight - titlePlaced.height) / 2)
            close.placeRelative(width - close.width, (rowHeight - close.height) / 2)
        }
    }
}
