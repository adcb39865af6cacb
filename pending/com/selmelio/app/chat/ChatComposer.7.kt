/*
 * Shows an attached chat photo as a 64dp chip with a removable corner control. The thumbnail is
 * decoded in a background coroutine whenever the composer state's photo changes. Until the decoded
 * bitmap arrives, a spinner fills the chip. The remove control invokes the caller's callback and
 * is disabled while the state is sending.
 */
package com.selmelio.app.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The photo chip: a small thumbnail of the attached photo, a spinner while it is
// prepared, and a control that removes it.

private val Ink = Color(0xFF2B1236)

/**
 * Reads photo, preparing and sending from state; onRemove runs only from the corner control's
 * click.
 */
@Composable
private fun PhotoChip(
    state: ComposerState,
    onRemove: () -> Unit,
) {
    // Read here in composition because a CompositionLocal cannot be read inside the produceState
    // coroutine below.
    val density = LocalDensity.current.density
    val previewFile = state.photo
    // Decode the thumbnail off the main thread whenever the photo changes.
    val thumb by produceState<ImageBitmap?>(null, previewFile) {
        // A null photo yields a null thumbnail, which also shows the spinner.
        value =
            state.photo?.let {
                // Dispatchers.Default keeps bitmap decoding off the main thread; the result is
                // assigned back on the producer's context.
                withContext(Dispatchers.Default) { decodeThumbnail(it, density) }
            }
    }
    // Resolved during composition because the semantics lambdas that use these strings are not
    // composable.
    val chipDesc = stringResource(R.string.chat_remove_photo)
    val preparingDesc = stringResource(R.string.chat_photo_preparing_a11y)
    // Shared by clip and border so the 3dp outline follows the same rounded corners.
    val chipShape = RoundedCornerShape(12.dp)

    Box(
        modifier = Modifier.padding(top = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The photo chip.
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(chipShape)
                    .background(Color(0xFFDFF0FF))
                    .border(3.dp, Ink, chipShape)
                    .then(
                        if (state.preparing) {
                            // The chip only has a description while preparing; the thumbnail image
                            // itself has none.
                            Modifier.semantics { contentDescription = preparingDesc }
                        } else {
                            Modifier
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // Copied to a local so the null check smart-casts the delegated state value.
            val bmp = thumb
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Shown whenever no bitmap exists, whether or not preparing is set.
                InkSpinner(20.dp)
            }
        }
        // The remove control, a 48dp touch target offset over the chip's top-right corner.
        Box(
            modifier =
                Modifier
                    .offset(x = 40.dp, y = (-16).dp)
                    .size(48.dp)
                    .clickable(
                        enabled = !state.sending,
                        role = Role.Button,
                        onClick = onRemove,
                    ).semantics { contentDescription = chipDesc },
            contentAlignment = Alignment.Center,
        ) {
            // The 24dp circle is centred in the 48dp target, whose centre lands at (40+24, -16+24)
            // = (64dp, 8dp), on the chip's right edge.
            Box(
                modifier =
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFFD23F))
                        .border(2.5.dp, Ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No description here because the enclosing clickable already carries the remove
                // label.
                Image(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }
}
