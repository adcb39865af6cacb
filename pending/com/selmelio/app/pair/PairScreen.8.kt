/*
 * Builds parts of the pairing screen's draft card in Compose: a centred button whose label keeps
 * its last two words together, a layout that switches between a stacked pet preview and a row with
 * the label beside the field, and a helper that styles apostrophes. The layout runs inside a
 * BoxScope, so callers place it within a Box, and it takes the field and label as composable
 * slots. The field slot must apply the Modifier it is handed. Nothing here holds state; every
 * value comes from parameters or string resources.
 */
package com.selmelio.app.pair

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.bodyFamily
import com.selmelio.app.signin.DraftView
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Mood

/**
 * The caller's modifier goes on the outer Box, while the button gets a fresh Modifier that carries
 * only the given content description.
 */
@Composable
private fun DraftCardButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier,
) {
    // A Box with a 48dp minimum height keeps the click target large enough;
    // the button is centred inside it.
    Box(
        modifier = modifier.heightIn(min = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A no-break space in place of the last space keeps the last two
        // words of the label on one line.
        var makeFirst = stringResource(R.string.pair_make_first)
        val lastSpace = makeFirst.lastIndexOf(' ')
        if (lastSpace > 0) {
            makeFirst = makeFirst.replaceRange(lastSpace, lastSpace + 1, "\u00a0")
        }
        SoftButton(
            label = makeFirst,
            textColor = Color.White,
            onClick = onClick,
            modifier = Modifier.semantics { this.contentDescription = contentDescription },
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The draft card's layout: the pet preview stacked above the field while the
 * preview shows, otherwise the label beside the field in a row.
 */
@Composable
private fun BoxScope.DraftCardContent(
    showPreview: Boolean,
    previewView: DraftView,
    field: @Composable (Modifier) -> Unit,
    label: @Composable () -> Unit,
) {
    if (showPreview) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // clearAndSetSemantics with an empty block hides the drawing from accessibility
            // services. The pet is always drawn happy, in the hue of the DraftView passed in.
            Canvas(modifier = Modifier.size(80.dp).clearAndSetSemantics {}) {
                drawPet(PetLook(hue = previewView.hue, mood = Mood.HAPPY), 0.0)
            }
            // wrapContentWidth lets the field keep its own width, centred in the column.
            field(Modifier.wrapContentWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            label()
            // With fill = false the field may grow into the width the label leaves, but it only
            // takes the width it needs, so the centred arrangement still centres the pair.
            field(Modifier.weight(1f, fill = false))
        }
    }
}

/**
 * Walks the text one character at a time. Each U+2019 apostrophe is wrapped in a bold bodyFamily
 * span, and every other character is appended unstyled. For example, "it’s" gives "it", then a
 * bold "’", then "s". An empty string gives an empty AnnotatedString.
 */
fun curlyApostrophes(text: String): AnnotatedString = buildAnnotatedString {
    for (char in text) {
        if (char =='’') {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontFamily = bodyFamily)) {
                append(char)
            }
        } else {
            append(char)
        }
    }
}
