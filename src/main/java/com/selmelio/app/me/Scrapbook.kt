/*
 * Builds the scrapbook section: a header with optional Paper Pets and zine buttons, then a
 * spinner, an empty message or a responsive grid of tilted polaroid tiles. Tapping a tile stores
 * its entry id in saveable state, and that id picks which entry the viewer opens on. Each tile
 * reports its entry index through onTileShown the first time it is laid out at a non-zero size.
 * Photo tiles ask the media loader for their key, watch its state flow and decode a thumbnail on a
 * background dispatcher. The header picks a flow or stacked layout from the font scale, and both
 * header buttons share one sticker backing.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MediaState
import com.selmelio.app.chat.decodeThumb
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.motionProbe
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.AdventureScrapbookArt
import com.selmelio.app.home.moodBackdrop
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.Adventures
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.ScrapbookEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Polaroid tilts in degrees, cycled by entry index.
private val Tilts = listOf(-4f, 3f, -2f, 2f)

/**
 * Shows the viewer above the wall whenever the open id still matches an entry; a null filmDeps or
 * button callback is passed through or hides that button.
 */
@Composable
fun ScrapbookSection(
    state: ScrapbookState,
    couple: CoupleState,
    media: MediaLoader,
    onTileShown: (Int) -> Unit,
    modifier: Modifier = Modifier,
    filmDeps: ScrapbookFilmDeps? = null,
    onPaperPets: (() -> Unit)? = null,
    onZine: (() -> Unit)? = null,
) {
    // The open entry is kept by id, not by position, so it survives recreation and stays on the
    // same entry if the list is reordered or grows.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // Yields -1 both when nothing is open and when the saved id is no longer in the list, so a
    // removed entry quietly closes the viewer.
    val openIndex = openId?.let { id -> state.entries.indexOfFirst { it.id == id } } ?: -1
    if (openIndex >= 0) {
        // The close callback clears the saved id, which drops openIndex back to -1 on the next
        // recomposition.
        ScrapbookViewer(state.entries, openIndex, couple, media, { openId = null }, filmDeps)
    }

    Column(
        modifier = modifier
            .widthIn(max = 440.dp) // content width cap
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Title row with the Paper Pets and zine buttons; wraps on narrow or
        // large-text screens. The zine button only shows once there are entries.
        ScrapbookHeader(onPaperPets, if (state.entries.isNotEmpty()) onZine else null)
        // The spinner only shows while nothing has loaded yet; once entries exist, an unfinished
        // load still shows the wall.
        if (state.entries.isEmpty() && !state.loaded) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Clearing semantics keeps the decorative spinner out of the accessibility tree.
                InkSpinner(size = 24.dp, modifier = Modifier.clearAndSetSemantics {})
            }
            // Returning from the Column lambda skips the empty message and the grid.
            return@Column
        }
        // Reached only when loading has finished with no entries.
        if (state.entries.isEmpty()) {
            InkText(
                stringResource(R.string.scrapbook_empty),
                style = SelmelioType.hand(22f),
            )
            return@Column
        }

        // Responsive columns: a 104dp polaroid wall that widens to more
        // columns as the window grows, never fewer than one.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The same gap is used between cells in a row and in the column-count sum, so the
            // count matches the drawn spacing.
            val gap = 12.dp
            // One cell plus its trailing gap; a row of n cells needs n*cellPx - gap of width.
            val cellPx = 104.dp + gap
            // Adding one gap cancels the missing trailing gap: at 440dp, (440 + 12) / 116 = 3.89,
            // giving 3 columns; at 100dp, 112 / 116 gives 0, raised to 1.
            val columns = (((maxWidth + gap) / cellPx).toInt()).coerceAtLeast(1)
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // withIndex keeps each entry's position in the whole list, so tilt and onTileShown
                // use global indices; 7 entries in 3 columns make rows of 3, 3 and 1.
                state.entries.withIndex().chunked(columns).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Index 5 takes Tilts[5 % 4] = 3 degrees, so the tilt pattern repeats
                        // every four entries whatever the column count.
                        row.forEach { (i, entry) ->
                            val tilt = Tilts[i % Tilts.size]
                            // The tilt is applied to the polaroid frame itself,
                            // inside the uniform-width slot.
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                // Each tile gets its global index for reporting and a click that
                                // saves its own entry id.
                                Polaroid(
                                    entry = entry,
                                    tilt = tilt,
                                    couple = couple,
                                    media = media,
                                    index = i,
                                    onShown = onTileShown,
                                    onOpen = { openId = entry.id },
                                )
                            }
                        }
                        // Keep the last row's cells the same width as full rows.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // Shown below the wall, alongside the entries, while more are loading.
        if (state.loadingMore) {
            Box(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                InkSpinner(size = 24.dp, modifier = Modifier.clearAndSetSemantics {})
            }
        }
    }
}

/** A 6dp-padded white polaroid frame with a mood-coloured window. */
@Composable
private fun Polaroid(
    entry: ScrapbookEntry,
    tilt: Float,
    couple: CoupleState,
    media: MediaLoader,
    index: Int,
    onShown: (Int) -> Unit,
    onOpen: () -> Unit,
) {
    // Adventure tiles read their title and souvenir label aloud; a missing souvenir is passed to
    // souvenirLabel as -1.
    val label = if (entry.kind == "adventure") {
        stringResource(
            R.string.scrapbook_polaroid_adventure_a11y,
            entry.title,
            Adventures.souvenirLabel(entry.souvenir ?: -1),
        )
    } else {
        // Every other kind is announced by its title alone.
        entry.title
    }
    // Keyed on entry id, so a slot that starts showing a different entry reports again; plain
    // remember also resets it when the tile leaves composition.
    var revealed by remember(entry.id) { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            // Reports the tile once, the first time it is laid out with a non-empty size.
            .onGloballyPositioned { c ->
                val b = c.boundsInWindow()
                // Zero-width or zero-height layouts are ignored; the flag set here stops later
                // layout passes from reporting the same tile twice.
                if (!revealed && b.right - b.left > 0f && b.bottom - b.top > 0f) {
                    revealed = true
                    // The index passed is the tile's position in the full entry list.
                    onShown(index)
                }
            }
            .rotate(tilt)
            .background(Color.White)
            .border(3.dp, Color(0xFF2B1236))
            .padding(6.dp)
            .clickable(
                onClickLabel = stringResource(R.string.scrapbook_a11y_open),
                role = Role.Button,
                onClick = onOpen,
            )
            .clearAndSetSemantics {
                // Clearing descendant semantics hides the inner title text, so the tile reads as
                // one button with the label above.
                contentDescription = label
                role = Role.Button
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The 90dp window clips its art, so the 112dp adventure art is cropped to the frame rather
        // than spilling over it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(90.dp)
                .clipToBounds()
                .background(moodBackdrop(entry.mood)),
            contentAlignment = Alignment.Center,
        ) {
            // Copied to a local val so the when below can smart-cast it to non-null in its else
            // branch.
            val photoKey = entry.photoKey
            // Adventure entries always use their own art, even if a photo key is set.
            if (entry.kind == "adventure") {
                AdventureScrapbookArt(entry, 112.dp)
            } else when (photoKey) {
                // No photo: the pose of the pet the entry belongs to.
                null -> listOf(couple.myPet, couple.theirPet).firstOrNull { it.id == entry.petId }?.let { pet ->
                    val art = pet.look(entry.mood)
                    // Drawn only when one of the couple's two pets has the entry's pet id;
                    // otherwise the window shows just the mood backdrop.
                    Canvas(Modifier.fillMaxSize()) {
                        // The 4dp inset keeps the pet drawing off the window edges.
                        inset(4.dp.toPx()) { drawPet(art, 0.0) }
                    }
                }
                // A photo print, loaded through the media loader.
                else -> PhotoFill(photoKey, media)
            }
        }
        // Long titles stop at two lines with an ellipsis so tiles in a row stay close in height.
        InkText(entry.title, style = SelmelioType.hand(17f), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The stored photo, centre-cropped; a photo glyph if loading failed, a
 *  spinner while it is pending. */
@Composable
private fun PhotoFill(key: String, media: MediaLoader) {
    // The tile recomposes whenever the loader's state flow for this key emits.
    val state by media.state(key).collectAsState()
    // Asks for the photo with the photo seal context each time the key changes; the state flow
    // above carries the result.
    LaunchedEffect(key) { media.request(key, SealContext.PHOTO) }
    // Only a Ready state supplies bytes; any other state leaves them null.
    val bytes = (state as? MediaState.Ready)?.bytes
    // The decode size is 140dp in pixels: at density 2.0 that is 280.
    val sizePx = (140f * LocalDensity.current.density).toInt()
    // Keyed on the byte array, so new bytes start a fresh decode on Dispatchers.Default; null
    // bytes reset the bitmap to null.
    val bitmap by produceState<ImageBitmap?>(null, bytes) {
        value = if (bytes == null) null else withContext(Dispatchers.Default) { decodeThumb(bytes, sizePx) }
    }
    // A local copy lets the delegated state be smart-cast to non-null.
    val bmp = bitmap
    // A decoded bitmap wins over every loader state; crop scaling fills the window and trims the
    // overflow.
    if (bmp != null) {
        Image(
            bmp,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else if (state is MediaState.Failed) {
        // The glyph shows only when loading failed and no bitmap is held; pending or decoding
        // states fall through to the spinner.
        PhotoGlyph()
    } else {
        // Still loading or decoding.
        InkSpinner(size = 22.dp)
    }
}

/** A picture glyph in ink — the stand-in when a photo can't be shown. */
@Composable
fun PhotoGlyph(glyph: Dp = 26.dp) {
    // The same dark ink used for the polaroid border, at 40 percent alpha.
    val ink = Color(0xFF2B1236).copy(alpha = 0.4f)
    Canvas(Modifier.size(glyph)) {
        // Every shape uses the same 2dp stroke width in pixels.
        val stroke = 2.dp.toPx()
        // The frame, a sun, a hill line.
        drawRoundRect(
            color = ink,
            topLeft = Offset(stroke / 2f, size.height * 0.15f),
            size = Size(size.width - stroke, size.height * 0.7f),
            cornerRadius = CornerRadius(3.dp.toPx()),
            style = Stroke(stroke),
        )
        // The sun is filled, with a radius 9 percent of the width, centred a third across and just
        // above mid-height.
        drawCircle(
            ink,
            radius = size.width * 0.09f,
            center = Offset(size.width * 0.33f, size.height * 0.42f),
        )
        // Half the stroke is inset on the frame so its outer edge isn't cut at the canvas bounds;
        // for a 26dp glyph the frame spans 3.9dp to 22.1dp vertically.
        val hill = Path().apply {
            // The hill line runs from 12 to 88 percent across, rising to two peaks at 55 and 60
            // percent of the height.
            moveTo(size.width * 0.12f, size.height * 0.78f)
            lineTo(size.width * 0.42f, size.height * 0.55f)
            lineTo(size.width * 0.6f, size.height * 0.7f)
            lineTo(size.width * 0.72f, size.height * 0.6f)
            lineTo(size.width * 0.88f, size.height * 0.78f)
        }
        // Drawn as an open stroke, so the hill line is never closed or filled.
        drawPath(hill, ink, style = Stroke(stroke))
    }
}

/** Without Paper Pets: just the title. Wide: a FlowRow that wraps the buttons
 *  onto their own line when needed. Large text (font scale 1.5 or more):
 *  stacks everything in a column. */
@Composable
private fun ScrapbookHeader(onPaperPets: (() -> Unit)?, onZine: (() -> Unit)?) {
    // Wrapped in a lambda so each layout branch can place the same title.
    val title: @Composable () -> Unit = { ScrapbookTitle() }
    // Without a Paper Pets callback the title stands alone, even if a zine callback was given.
    if (onPaperPets == null) {
        title()
        return
    }
    // At 1.5 times font scale or more, the buttons stack under the title.
    val stackAll = LocalDensity.current.fontScale >= 1.5f
    if (stackAll) {
        // The zine button, when present, is placed above Paper Pets.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            title()
            // Buttons fill the column width so the rotation never clips off the screen edge.
            if (onZine != null) ZineButton(onZine, stacked = true, modifier = Modifier.fillMaxWidth())
            // Paper Pets is always shown in this branch, since a null callback returned earlier.
            PaperPetsButton(onPaperPets, stacked = true, modifier = Modifier.fillMaxWidth())
        }
    } else {
        // Title and buttons share one flow row and wrap onto the next line when they don't fit.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is the first flow item, so the buttons wrap below it first.
            title()
            // With both buttons, they are kept together in one Row so they wrap as a pair.
            if (onZine != null) {
                // Cap each button to half the row so a pair always fits.
                BoxWithConstraints {
                    // Each button gets half the available width minus the 10dp gap: at 300dp, (300
                    // - 10) / 2 = 145dp.
                    val sharedCap = (maxWidth - 10.dp) / 2f
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ZineButton(onZine, stacked = false, modifier = Modifier.widthIn(max = sharedCap))
                        PaperPetsButton(onPaperPets, stacked = false, modifier = Modifier.widthIn(max = sharedCap))
                    }
                }
            } else {
                // A lone Paper Pets button takes its natural width.
                PaperPetsButton(onPaperPets, stacked = false)
            }
        }
    }
}

/** The zine entry button beside Paper Pets, a yellow sticker tilted to the right. */
@Composable
private fun ZineButton(onClick: () -> Unit, stacked: Boolean, modifier: Modifier = Modifier) {
    // When animations are off, the button is drawn and reported level instead of tilted 1.5
    // degrees.
    val calm = rememberAnimationsOff()
    val title = stringResource(R.string.zine_title)
    val hint = stringResource(R.string.zine_entry_hint)
    val icon: @Composable () -> Unit = { ScrapbookBookGlyph() }
    val label: @Composable () -> Unit = {
        InkText(
            title,
            style = SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
    }
    // Paired with a null indication, this stable interaction source shows no ripple on press.
    val quiet = remember { MutableInteractionSource() }
    // Stacked puts the icon above the label; otherwise they sit side by side. Both layouts share
    // the same modifier chain.
    if (stacked) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = modifier
                .graphicsLayer { rotationZ = if (calm) 0f else 1.5f }
                .testTag("zine-button")
                .motionProbe(rotation = if (calm) 0f else 1.5f)
                .heightIn(min = 44.dp)
                .stickerFill(Color(0xFFFFD23F))
                .clickable(
                    interactionSource = quiet,
                    indication = null,
                    onClickLabel = hint,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics(mergeDescendants = true) { contentDescription = title },
        ) {
            // Semantics merge the icon and label into one node described by the title.
            icon()
            label()
        }
    } else {
        // The padding comes after clickable, so the whole padded sticker is the touch area, and it
        // is at least 44dp tall.
        Row(
            modifier = modifier
                .graphicsLayer { rotationZ = if (calm) 0f else 1.5f }
                .testTag("zine-button")
                .motionProbe(rotation = if (calm) 0f else 1.5f)
                .heightIn(min = 44.dp)
                .stickerFill(Color(0xFFFFD23F))
                .clickable(
                    interactionSource = quiet,
                    indication = null,
                    onClickLabel = hint,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics(mergeDescendants = true) { contentDescription = title },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            label()
        }
    }
}

/** The Paper Pets entry button, a pink sticker tilted to the left. */
@Composable
private fun PaperPetsButton(onClick: () -> Unit, stacked: Boolean, modifier: Modifier = Modifier) {
    // Same structure as the zine button, tilted the other way by 1.5 degrees, with no test tag or
    // motion probe.
    val calm = rememberAnimationsOff()
    val title = stringResource(R.string.paper_title)
    val hint = stringResource(R.string.paper_entry_hint)
    val icon: @Composable () -> Unit = { ScrapbookScissorsGlyph() }
    val label: @Composable () -> Unit = {
        InkText(
            title,
            style = SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
    }
    // No ripple is shown on press, matching the zine button.
    val quiet = remember { MutableInteractionSource() }
    // Stacked puts the icon above the label; otherwise they sit side by side.
    if (stacked) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = modifier
                .graphicsLayer { rotationZ = if (calm) 0f else -1.5f }
                .heightIn(min = 44.dp)
                .stickerFill(Color(0xFFFF5FA2))
                .clickable(
                    interactionSource = quiet,
                    indication = null,
                    onClickLabel = hint,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics(mergeDescendants = true) { contentDescription = title },
        ) {
            // The merged semantics announce the title once, with the hint as the click label.
            icon()
            label()
        }
    } else {
        // The row layout spaces icon and label 6dp apart and centres them vertically.
        Row(
            modifier = modifier
                .graphicsLayer { rotationZ = if (calm) 0f else -1.5f }
                .heightIn(min = 44.dp)
                .stickerFill(Color(0xFFFF5FA2))
                .clickable(
                    interactionSource = quiet,
                    indication = null,
                    onClickLabel = hint,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics(mergeDescendants = true) { contentDescription = title },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            label()
        }
    }
}

/** The sticker backing shared by the header buttons. */
private fun Modifier.stickerFill(color: Color): Modifier =
    sticker(fill = color, radius = 16.dp, line = 2.dp)
