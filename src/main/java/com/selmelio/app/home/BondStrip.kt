/*
 * Turns a user's bonds into avatar items and draws them as a horizontally scrolling row of
 * tappable faces. bondStripItems orders and filters the bonds and marks one as selected, BondStrip
 * lays the items out and scrolls the selected one into view once, and BondFace draws each face and
 * reports taps. Selection is never changed here: a tap only passes the bond id to onSelect, and
 * the highlight moves only when new items arrive with a different selected flag. Every animation
 * snaps or is replaced when animations are turned off.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.PetPhase

/**
 * Cap on how many bonds the strip shows, with the Partner bond counting toward it.
 */
private const val MAX_ITEMS = 6

/**
 * Projects bonds to visible strip items. Empty unless there is at least one Bestie bond,
 * so a Partner-only user never sees a strip. Order: Partner first, then Besties by
 * [Bond.since] ascending, capped at [MAX_ITEMS]. Selection falls back to the Partner bond
 * when [chosen] is null; bonds whose couple state can't be opened are skipped.
 */
fun bondStripItems(
    bonds: List<Bond>,
    chosen: String?,
    open: (CoupleState) -> CoupleState?,
): List<BondStripItem> {
    if (bonds.none { it.kind == Bond.Kind.BESTIE }) return emptyList()
    // Only the first Partner bond is used; any further Partner bonds are dropped from the strip.
    val partner = bonds.firstOrNull { it.kind == Bond.Kind.PARTNER }
    // The list is capped before couple states are opened, so a skipped bond leaves the strip
    // shorter instead of letting a seventh bond in.
    val ordered = (listOfNotNull(partner) +
        bonds.filter { it.kind == Bond.Kind.BESTIE }.sortedBy { it.since })
        .take(MAX_ITEMS)
    // If chosen matches no bond, or there is no Partner and chosen is null, no item is selected
    // and BondStrip skips its centering scroll.
    val sel = chosen ?: partner?.id
    return ordered.mapNotNull { b ->
        val cs = open(b.couple) ?: return@mapNotNull null
        val pet = cs.myPet
        BondStripItem(
            bondId = b.id, kind = b.kind, pet = pet,
            name = pet.design.name.ifBlank { cs.partner.name },
            selected = b.id == sel,
            showsEgg = pet.phase == PetPhase.MAKING || pet.phase == PetPhase.EGG,
        )
    }
}

@Composable
fun BondStrip(items: List<BondStripItem>, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    if (items.isEmpty()) return
    val off = rememberAnimationsOff()
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // At large font scale the cell widens so the ink-drawn name doesn't clip.
    val largeFont = density.fontScale >= 1.5f
    // The cell width may vary between these bounds so longer names can wrap inside the cell.
    val maxCell = if (largeFont) 132.dp else 88.dp
    val minCell = if (largeFont) 72.dp else 64.dp
    // One-shot flag that keeps the centering scroll from running more than once for this strip.
    val centered = remember { mutableStateOf(false) }
    // Stays 0 until onSizeChanged reports the strip's measured width, which is what lets the
    // effect below run.
    val stripWidth = remember { mutableStateOf(0) }
    // Gives -1 when no item is selected, which turns the centering scroll off.
    val index = items.indexOfFirst { it.selected }

    // Once the strip has been measured, scroll the selected bond toward the center a single time.
    LaunchedEffect(stripWidth.value, index) {
        // A later change of width or selection restarts the effect, but the flag stays set, so the
        // strip is not scrolled again.
        if (centered.value || stripWidth.value == 0 || index < 0) return@LaunchedEffect
        centered.value = true
        // Estimates each item as the minimum cell width plus the 10dp row spacing. For example, at
        // density 2 this is 148px, so with index 2 and a 720px strip the target is 8 + 296 - 286 =
        // 18px.
        val itemPx = toPx(minCell, density) + toPx(10.dp, density)
        val pad = toPx(4.dp, density)
        // A negative target, as for the first items, is clamped to 0 so the scroll starts at the
        // left edge.
        val target = (pad + index * itemPx - (stripWidth.value - itemPx) / 2f)
            .toInt().coerceAtLeast(0)
        scroll.scrollTo(target)
    }

    Row(
        modifier
            .onSizeChanged { stripWidth.value = it.width }
            .horizontalScroll(scroll)
            .selectableGroup()
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { item ->
            BondFace(item, off, Modifier.widthIn(min = minCell, max = maxCell)) {
                onSelect(item.bondId)
            }
        }
    }
}

/**
 * Converts a Dp value to pixels using the density captured in composition, since the effect
 * coroutine has no density scope of its own.
 */
private fun toPx(dp: Dp, density: Density): Float =
    with(density) { dp.toPx() }

@Composable
private fun BondFace(item: BondStripItem, off: Boolean, modifier: Modifier, onTap: () -> Unit) {
    val glow = Color(0xFF2B1236)
    val view = LocalView.current
    val label = stringResource(
        if (item.kind == Bond.Kind.PARTNER) R.string.bond_strip_partner_a11y
        else R.string.bond_strip_bestie_a11y,
        item.name,
    )
    // True while a pointer is held down; the press handler sets it and then clears it when the
    // pointer is released or the gesture is cancelled.
    var pressed by remember { mutableStateOf(false) }
    // With animations off, the press feedback is a fade to 0.6 alpha in the graphics layer rather
    // than this shrink to 0.9.
    val scale by animateFloatAsState(if (pressed && !off) 0.9f else 1f, label = "bondPress")
    // The face grows from 52dp to 64dp when selected. The fixed 64x68dp box around the canvas
    // keeps the row from shifting while the size animates.
    val faceSize by animateDpAsState(
        if (item.selected) 64.dp else 52.dp,
        animationSpec = if (off) snap() else spring(dampingRatio = 0.7f, stiffness = 400f),
        label = "bondSize",
    )
    val glowAlpha by animateFloatAsState(
        if (item.selected) 1f else 0f,
        animationSpec = if (off) snap() else tween(150), label = "bondSel",
    )
    val labelAlpha by animateFloatAsState(
        if (item.selected) 1f else 0.75f,
        animationSpec = if (off) snap() else tween(150), label = "bondName",
    )
    val bondHue = if (item.kind == Bond.Kind.PARTNER) Color(0xFFFFE3EE) else Color(0xFFFFF4C8)
    val mood = item.pet.mood

    Column(
        modifier
            .testTag("bondStrip_${item.bondId}")
            .graphicsLayer {
                scaleX = scale; scaleY = scale
                alpha = if (pressed && off) 0.6f else 1f
            }
            .pointerInput(item.bondId, item.selected) {
                detectTapGestures(
                    onPress = { pressed = true; tryAwaitRelease(); pressed = false },
                    onTap = {
                        if (!item.selected) {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            onTap()
                        }
                    },
                )
            }
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Tab
                selected = item.selected
                // Returning false tells accessibility services that clicking the selected tab did
                // nothing.
                onClick { if (item.selected) false else { onTap(); true } }
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(64.dp, 68.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(faceSize)) {
                val min = size.minDimension
                val r = min / 2f
                val glowShift = 3.dp.toPx()
                // The dark glow disc is shifted 3dp down and right behind the white face and is
                // skipped while the face is fully unselected.
                if (glowAlpha > 0f) drawCircle(glow.copy(alpha = glowAlpha), r, center + Offset(glowShift, glowShift))
                drawCircle(Color.White, r)
                if (glowAlpha > 0f) drawCircle(bondHue.copy(alpha = glowAlpha), r)
                // Clip the pet or egg art to a circular avatar.
                val face = Path().apply { addOval(Rect(center, (min - 12.dp.toPx()) / 2f)) }
                clipPath(face) {
                    if (!item.showsEgg) {
                        // The pet is enlarged 1.3x about the centre and moved 2dp down, so the
                        // clip crops it to a close-up.
                        translate(top = 2.dp.toPx()) {
                            withTransform({ scale(1.3f, 1.3f, center) }) {
                                drawPet(item.pet.look(mood), 0.0, calm = true)
                            }
                        }
                    } else {
                        // Scaling the egg by 0.8 from the origin and shifting it 10% of the size
                        // on each axis leaves a 10% margin on every side, which centres it.
                        val s = min * 0.10f
                        translate(s, s) {
                            withTransform({ scale(0.8f, 0.8f, Offset.Zero) }) {
                                drawEgg(item.pet.design.hue)
                            }
                        }
                    }
                }
                // The ring goes from 2dp to 3dp wide and from 0.25 to full alpha as glowAlpha goes
                // from 0 to 1. Its radius is pulled in by half the stroke width so the stroke
                // stays inside the canvas.
                drawCircle(glow.copy(alpha = 0.25f + glowAlpha * 0.75f),
                    r - (2f + glowAlpha).dp.toPx() / 2f, style = Stroke((2f + glowAlpha).dp.toPx()))
            }
        }
        Spacer(Modifier.height(2.dp))
        InkText(
            item.name,
            SelmelioType.hand(15f).copy(color = glow, textAlign = TextAlign.Center,
                hyphens = Hyphens.Auto),
            Modifier.alpha(labelAlpha).padding(horizontal = 2.dp),
        )
    }
}
