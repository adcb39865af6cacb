/*
 * Shows a chat photo full-screen in an edge-to-edge dialog. The raw bytes are decoded off the main
 * thread into produced state. A spinner shows until that state holds a bitmap, then the image
 * fills the dialog, scaled to fit. The drawn cross button and the dialog's own dismiss request
 * both call onClose, so the caller decides when the viewer goes away.
 */
package com.selmelio.app.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PhotoViewer(bytes: ByteArray, onClose: () -> Unit) {
    // usePlatformDefaultWidth false lets the dialog span the whole screen width, and
    // decorFitsSystemWindows false lets its content draw under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Keyed on bytes, so new bytes restart decoding. The state holder itself is not keyed, so
        // a previous bitmap stays shown until the new one is assigned.
        val photoState = produceState<ImageBitmap?>(initialValue = null, bytes) {
            // Decoding runs on Dispatchers.Default so composition and the UI thread are not
            // blocked; decodeThumb receives the bytes and 3000.
            value = withContext(Dispatchers.Default) { decodeThumb(bytes, 3000) }
        }
        // One ink colour is shared by the background, the button border and both cross strokes.
        val darkInk = Color(0xFF2B1236)
        // stringResource is composable, so the labels are read here rather than inside the
        // non-composable semantics lambdas below.
        val photoA11y = stringResource(R.string.chat_a11y_photo)
        Box(
            Modifier
                .fillMaxSize()
                .background(darkInk),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading value here makes this box recompose once decoding finishes and the state
            // changes from null to a bitmap.
            val photo = photoState.value
            if (photo == null) {
                // Spinner while the photo is still decoding.
                InkSpinner(size = 24.dp, color = Color.White, modifier = Modifier.align(Alignment.Center))
            } else {
                Image(
                    bitmap = photo,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { contentDescription = photoA11y },
                    contentScale = ContentScale.Fit,
                )
            }
            // Round ink-bordered close button at the dialog's top-left.
            val closeSource = remember { MutableInteractionSource() }
            // pressed is true only while the close button is held down; it drives the shrink
            // applied below.
            val pressed by closeSource.collectIsPressedAsState()
            val closeA11y = stringResource(R.string.chat_a11y_close)
            // statusBarsPadding is needed because the dialog draws under the status bar. scale
            // comes after clickable, so only the drawn circle shrinks to 92% on press, while the
            // 44 dp layout size stays the same.
            Canvas(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 16.dp, top = 8.dp)
                    .clickable(
                        interactionSource = closeSource,
                        indication = null,
                        role = Role.Button,
                        onClick = onClose,
                    )
                    .semantics { contentDescription = closeA11y }
                    .scale(if (pressed) 0.92f else 1f)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFFFBEA))
                    .border(3.dp, darkInk, CircleShape),
            ) {
                val stroke = 3.dp.toPx()
                val pad = 16.dp.toPx()
                // Each stroke runs from 16 dp to 28 dp, giving a 12 dp cross centred in the 44 dp
                // circle: (16 + 28) / 2 = 22, which is half of 44.
                val end = 28.dp.toPx()
                drawLine(
                    darkInk,
                    Offset(pad, pad),
                    Offset(end, end),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                // This stroke mirrors the first, running from top-right to bottom-left to complete
                // the X.
                drawLine(
                    darkInk,
                    Offset(end, pad),
                    Offset(pad, end),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
