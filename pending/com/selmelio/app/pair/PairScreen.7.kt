/*
 * Composables that build a draft card on the pairing screen: an edit button, a card body that
 * places caller-supplied picture, label and footer slots in one of two layouts, and a decorative
 * pet drawing. The picture and label slots receive a Modifier, so the body decides their size and
 * the caller decides their content.
 */
package com.selmelio.app.pair

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SoftButton
import com.selmelio.app.signin.DraftView
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Mood

@Composable
private fun DraftEditButton(onClick: () -> Unit, contentDesc: String, stateDesc: String) {
    // min-48dp touch target.
    Box(Modifier.heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
        SoftButton(
            stringResource(R.string.pair_draft_edit),
            Color.White,
            onClick,
            modifier =
                Modifier.semantics {
                    contentDescription = contentDesc
                    stateDescription = stateDesc
                },
        )
    }
}

@Composable
private fun BoxScope.DraftCardBody(
    stacked: Boolean,
    picture: @Composable (Modifier) -> Unit,
    label: @Composable (Modifier) -> Unit,
    footer: @Composable () -> Unit,
) {
    // When stacked, the picture fills the card width at 150dp tall, and label and footer sit
    // centred below it.
    if (stacked) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            picture(Modifier.fillMaxWidth().height(150.dp))
            label(Modifier)
            footer()
        }
    } else {
        // Side-by-side layout: the picture is fixed at 110 by 120dp and the text column takes
        // whatever width is left.
        Row(
            Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            picture(Modifier.size(width = 110.dp, height = 120.dp))
            // weight(1f) is usable here because this Column is a child of the Row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                label(Modifier)
                footer()
            }
        }
    }
}

/** Decorative pet sprite, hidden from accessibility services. */
@Composable
private fun DraftPetPreview(view: DraftView) {
    Canvas(Modifier.size(64.dp).clearAndSetSemantics { }) {
        // Only the hue comes from the draft; the mood is always HAPPY.
        drawPet(PetLook(hue = view.hue, mood = Mood.HAPPY), 0.0)
    }
}
