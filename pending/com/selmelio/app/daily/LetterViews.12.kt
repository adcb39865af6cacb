/*
 * Shows one letter in a full-screen dialog, with a staged opening first when a received letter
 * arrives while the reader is watching. One tap on the stage runs openIt, which marks the letter
 * seen, gives haptic feedback, animates the flap and then flips unsealed so the reading view
 * replaces the stage. The reading view fetches and decrypts the first voice clip and every image
 * key through MediaLoader and MemoPlayback in LaunchedEffects, and shows a spinner per image until
 * its bitmap arrives. Close is always offered, delete only to the recipient, and a one-shot hearts
 * burst follows an animated opening.
 */
package com.selmelio.app.daily

import android.graphics.Bitmap
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selmelio.app.R
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.Letter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LetterReader(
    letter: Letter,
    mine: Boolean,
    partner: String,
    myName: String,
    celebrate: Boolean,           // true → first reveal IS the "opening" moment
    media: MediaLoader,
    memos: MemoPlayback,
    onSeen: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Read during composition and captured by openIt's coroutine to choose between snapping and
    // animating.
    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val s = who(partner)

    // Full-screen staged moment ONLY for a letter delivered while you watch (`celebrate`),
    // and only if you received it. Otherwise skip straight to 11C.
    val showStage = celebrate && !mine
    // Starting true when there is no stage lets the reader compose on the first frame; this flag
    // is the only switch between stage and reader.
    var unsealed by remember { mutableStateOf(!showStage) }   // both bursts done → swap gift → letter
    // Set on the first tap so later taps return early from openIt.
    var opened by remember { mutableStateOf(false) }
    var hearts by remember { mutableStateOf(false) }
    // Separates burst requested from burst finished: after onDone the Hearts call leaves the tree
    // while hearts stays true, so it cannot mount again.
    var heartsShown by remember { mutableStateOf(false) }
    var memoBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Only ever driven from 0 to 1, so any nonzero value means an opening animation has already
    // begun.
    val flap = remember { Animatable(0f) }
    // Starts at 1 when already unsealed, so the reader path begins at the end value.
    val swap = remember { Animatable(if (unsealed) 1f else 0f) }

    // Order matters: guard, set opened, call onSeen, give haptic feedback, then launch. onSeen
    // runs before any animation, so the letter counts as seen even if the dialog closes and the
    // scope is cancelled mid-animation.
    fun openIt() {   // the one tap that tips + cracks
        if (opened || flap.value != 0f) return
        opened = true
        onSeen()
        // The CONFIRM constant exists from API 30; older devices fall back to LONG_PRESS.
        view.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS)
        scope.launch {
            // This path never sets hearts, so no burst plays when animations are off.
            if (animationsOff) { unsealed = true; swap.snapTo(1f); return@launch }   // no crack/bursts/spring
            // A 450 ms tween runs first, then a 50 ms pause; hearts and unsealed flip together so
            // the burst composes over the reader view.
            flap.animateTo(1f, tween(450, easing = FastOutLinearInEasing))
            delay(50)
            hearts = true
            unsealed = true
            // Spring with damping ratio 0.6 and stiffness 200, so the value overshoots slightly
            // before settling.
            swap.animateTo(1f, spring(0.6f, 200f))
        }
    }

    // Without a staged opening the letter counts as seen right away.
    LaunchedEffect(Unit) {
        // Runs once when the composable enters; the staged path calls onSeen from openIt instead,
        // so each path reports seen once.
        if (!showStage) onSeen()
    }

    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource.
    val close = stringResource(R.string.chat_a11y_close)
    // usePlatformDefaultWidth false lets the content span the full width; decorFitsSystemWindows
    // false draws behind the system bars, which is why the top bar adds statusBarsPadding.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // The third text depends only on whether myName is empty.
        if (!unsealed) LetterOpenStage(hayes(letter.padStyle).gradient, "💌", { "Un kucsì d'amùri per $s" }, "Vo 'mpari a ligiri…", if (myName.isNotEmpty()) "Ni vidi a menzanotti!  💕" else "Comu ti caminia 'a jurnata?", onOpen = { openIt() })
        else {
            val pad = hayes(letter.padStyle)
            // Keyed on memoKeys, so a new list refetches; only the first key is used, and an empty
            // list or a null from fetch or decrypt leaves memoBytes null, which hides the clip
            // row.
            LaunchedEffect(letter.memoKeys) {   // fetch+decrypt the voice clip before drawing
                memoBytes = letter.memoKeys.firstOrNull()?.let { k -> media.fetch(k)?.let { b -> memos.decrypt(k, b) } }
            }
            Box(Modifier.fillMaxSize().background(AuroraGradient)) {
                // 11C  reading the letter
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 56.dp, bottom = 24.dp, start = 16.dp, end = 16.dp)) {
                    // mine picks the "sent to" wording over the "from" wording.
                    Text(if (mine) "✉️  inviata a $s · ${pad.name}" else "✉️  da $s · ${pad.name}", color = PeachMetaColor, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp)); Text(letter.title, style = LetterTitle.copy(color = CoralSecondary))
                    Spacer(Modifier.height(12.dp))
                    LetterBody(letter.body, pad, dim = false)
                    memoBytes?.let { bytes ->
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth().background(LetterPaper.copy(alpha = .7f), RoundedCornerShape(10.dp)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Local to the row; set true on click and reset by the completion
                            // callback handed to memos.play.
                            var playing by remember { mutableStateOf(false) }
                            IconButton(onClick = { playing = true; memos.play(bytes) { playing = false } }) { Text(if (playing) "🔊" else "▶", color = DeepPlum, fontSize = 16.sp) }
                            Text("clip vucali · 0:03", color = DeepPlum, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
                    // Every cell gets weight 1f, so with three images and two 8 dp gaps each cell
                    // takes a third of the remaining width.
                    if (letter.imageKeys.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            letter.imageKeys.forEach { k ->
                                var bmp by remember { mutableStateOf<Bitmap?>(null) }
                                LaunchedEffect(k) {   // fetch+decrypt
                                    val b = media.fetch(k)
                                    // A null fetch or null decrypt result leaves bmp null, and the
                                    // spinner stays.
                                    bmp = if (b != null) (media.decrypt(k, b) as MediaResult.Image?)?.bitmap else null
                                }
                                // aspectRatio 1f makes each cell square; animateContentSize
                                // smooths the change from spinner to image.
                                Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp)).border(1.5.dp, GoldAccent, RoundedCornerShape(12.dp)).background(LetterPaper).animateContentSize(), contentAlignment = Alignment.Center) {
                                    // The ratio is height over width, clamped: 400 by 100 gives 4,
                                    // stored as 1.6; 100 by 400 gives 0.25, stored as 0.28. A zero
                                    // width is skipped.
                                    if (bmp != null) { var s by remember { mutableStateOf(1f) }; SafeImage(bmp!!.asImageBitmap(), "foto in lettera", Modifier.fillMaxSize(), ContentScale.Fit, onIntrinsicSize = { if (it.width > 0f) s = (it.height.toFloat() / it.width).coerceIn(.28f, 1.6f) }) }
                                    else CircularProgressIndicator(Modifier.size(20.dp), color = DeepPlum, strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                    // End alignment puts the arrow at the right edge of the scrolling column.
                    Spacer(Modifier.height(10.dp)); Text("→", modifier = Modifier.align(Alignment.End), color = DeepPlum.copy(alpha = .6f))
                }
                // ✕ close + 🗑 delete — a top bar so it never hides behind the letter text.
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, modifier = Modifier.semantics { contentDescription = close }) {
                        Box(Modifier.size(36.dp).background(Color.Black.copy(.38f), CircleShape), contentAlignment = Alignment.Center) { Text("✕", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                    }
                    // The weighted spacer pushes the delete button to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    // Recipient-only by (un)mounting: the button is IN the tree solely when !mine, so
                    // a TalkBack swipe from the top bar can never expose a sender's destructive action.
                    if (!mine) IconButton(onClick = onDelete) { Text("🗑", fontSize = 18.sp) }
                }
                // hearts becomes true only in the animated openIt path, so reopened or sent
                // letters never show the burst.
                if (hearts && !heartsShown) Hearts(onDone = { heartsShown = true })   // single one-shot burst — no mid-read retrigger
            }
        }
    }
}
