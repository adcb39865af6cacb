/*
 * Draws the egg-wrap picker, which holds no selection state of its own. The caller passes the
 * current wrap in `selected` and gets taps back through `onPick`, so a pick only shows once the
 * caller updates `selected` and the picker recomposes. The `off` flag skips animation: it makes
 * the name label snap to its new value and is passed to every tile as `instant`. The tile layout
 * is chosen from the measured width and the font scale.
 */
package com.selmelio.app.pair

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.art.EggWrap

// Picker for the egg wrap: a heading, the wrap tiles in one row or in rows of
// three, and a label that names the selected wrap.
@Composable
private fun WrapPicker(selected: EggWrap, onPick: (EggWrap) -> Unit, off: Boolean) {
    val density = LocalDensity.current
    // Both strings are read here because `stringResource` is composable and cannot be called
    // inside the non-composable `semantics` lambda below.
    val rowDesc = stringResource(R.string.pair_wrap_row_a11y) + ". " +
        stringResource(R.string.pair_wrap_hint_a11y)

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InkText(
            stringResource(R.string.pair_pick_wrap),
            SelmelioType.body(14f, FontWeight.Black)
                .copy(textAlign = TextAlign.Center),
            Modifier.semantics { heading() },
        )

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val desc = rowDesc
            // All tiles go in one row only when the box is at least 308dp wide
            // and the font scale stays below 1.3; otherwise rows of three.
            val singleRow = maxWidth >= 308.dp && density.fontScale < 1.3f
            // Both layouts share this modifier, so the whole tile set is one selectable group with
            // one description, whichever layout is used.
            val rowModifier = Modifier
                .fillMaxWidth()
                .selectableGroup()
                .semantics { contentDescription = desc }
            // For example, six 48dp tiles with 4dp gaps need 6*48+5*4 = 308dp.
            if (singleRow) {
                Row(
                    rowModifier,
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tiles follow the declaration order of `EggWrap`, and equality decides which
                    // tile is marked selected.
                    EggWrap.entries.forEach { w ->
                        WrapTile(w, selected = w == selected, tileWidth = 48.dp, tileHeight = 52.dp, onPick = onPick, instant = off)
                    }
                }
            } else {
                Column(
                    rowModifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Seven entries would give rows of 3, 3 and 1. The short last row is centred
                    // by the row arrangement, and a full row is 3*64+2*10 = 212dp wide.
                    EggWrap.entries.chunked(3).forEach { rowWraps ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowWraps.forEach { w ->
                                WrapTile(
                                    w,
                                    selected = w == selected,
                                    tileWidth = 64.dp,
                                    tileHeight = 70.dp,
                                    onPick = onPick,
                                    instant = off,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Name of the selected wrap, lowercased where the resources ask for it.
        var note = stringResource(wrapNames.getValue(selected))
        // `getValue` on the line above throws `NoSuchElementException` if `wrapNames` has no entry
        // for the selected wrap.
        if (booleanResource(R.bool.wrap_name_lowercase)) {
            // The current locale's casing rules are used, so letters whose lowercase differs by
            // language, such as Turkish I, come out as that language expects.
            note = note.lowercase(LocalLocale.current.platformLocale)
        }
        // The crossfade is keyed on the final string, so it fades over 150ms only when the shown
        // text changes. The polite live region lets screen readers announce the new name.
        Crossfade(
            note,
            animationSpec = if (off) snap() else tween(150),
            label = "wrapNote",
        ) { wrapNote ->
            InkText(
                wrapNote,
                SelmelioType.handComment().copy(textAlign = TextAlign.Center),
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                maxLines = 2,
            )
        }
    }
}
