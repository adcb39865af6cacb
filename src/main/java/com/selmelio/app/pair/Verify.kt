/*
 * The key check pieces shared by the paired screen and the Us tab: an action that sends the verify
 * link through the system chooser, a chip that names the verdict, and the paired screen's card that
 * adds a line on what the verdict means and, until the keys are checked, the send button. The
 * verdict and the checking flag come from the caller; nothing here holds pairing state.
 */
package com.selmelio.app.pair

import android.content.Context
import android.content.Intent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard

/**
 * Returns the action that sends the verify link: the link from [verifyUrl] goes out as text through
 * the system chooser, and [onOpened] runs as the chooser opens.
 */
@Composable
fun rememberVerifyShare(verifyUrl: () -> String, onOpened: () -> Unit = {}): () -> Unit {
    val context = LocalContext.current
    // The newest lambdas are read when the share runs, so the action itself stays one instance.
    val url = rememberUpdatedState(verifyUrl)
    val opened = rememberUpdatedState(onOpened)
    return remember(context) {
        {
            opened.value()
            shareVerify(context, url.value())
        }
    }
}

private fun shareVerify(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.verify_share_text, url)),
            context.getString(R.string.verify_share_title),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

// Chip fill per verdict: mint when the keys match, yellow for a mismatch, white before a check.
private fun verdictFill(verification: Verification): Color = when (verification) {
    Verification.Verified -> Color(0xFFC9F5DF)
    Verification.Mismatch -> Color(0xFFFFD23F)
    Verification.NotYet -> Color.White
}

/**
 * A chip naming the key check's verdict, with a spinner beside it while [checking]. [onFile] puts
 * the chip on the Us cards, where a tap on a chip whose keys are not checked yet sends the check
 * link through [share]; elsewhere the chip only shows the verdict.
 */
@Composable
fun VerifyChip(
    verification: Verification,
    checking: Boolean,
    reduceMotion: Boolean,
    share: () -> Unit,
    onFile: Boolean = false,
) {
    val label = when (verification) {
        Verification.Verified -> stringResource(R.string.verify_ok)
        Verification.Mismatch -> stringResource(R.string.verify_mismatch)
        Verification.NotYet -> stringResource(R.string.verify_not_yet)
    }
    val spoken = when (verification) {
        Verification.Verified -> stringResource(R.string.verify_ok_a11y)
        Verification.Mismatch -> stringResource(R.string.verify_mismatch_a11y)
        Verification.NotYet -> stringResource(R.string.verify_not_yet_a11y)
    }
    val sendLabel = stringResource(R.string.verify_send_a11y)
    val tappable = onFile && verification == Verification.NotYet
    Row(
        modifier = Modifier
            .then(
                if (tappable) Modifier.clickable(onClickLabel = sendLabel, role = Role.Button, onClick = share)
                else Modifier,
            )
            .semantics(mergeDescendants = true) {
                contentDescription = spoken
                // A new verdict is announced without moving focus.
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label fades to the new verdict, or swaps at once when motion is off.
        Crossfade(label, animationSpec = if (reduceMotion) snap() else tween(180), label = "verdict") { shown ->
            Chip(text = shown, fill = verdictFill(verification), modifier = Modifier.clearAndSetSemantics { })
        }
        if (checking) InkSpinner(18.dp)
    }
}

/**
 * The paired screen's key check card: the verdict chip, a line on what it means and, until the
 * keys are checked, a button that sends the check link through [share].
 */
@Composable
fun VerifyCard(
    request: Verification,
    checking: Boolean,
    reduceMotion: Boolean,
    share: () -> Unit,
) {
    val line = when (request) {
        Verification.Verified -> stringResource(R.string.verify_ok_line)
        Verification.Mismatch -> stringResource(R.string.verify_mismatch_line)
        Verification.NotYet -> stringResource(R.string.verify_share_line)
    }
    StickerCard(Modifier.fillMaxWidth(), fill = verdictFill(request), radius = 22.dp, lift = 4.dp) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VerifyChip(request, checking, reduceMotion, share)
            InkText(line, SelmelioType.body(15f, FontWeight.ExtraBold).copy(textAlign = TextAlign.Center))
            // Only a link not yet checked asks to be sent; a verdict needs no further step.
            if (request == Verification.NotYet) {
                val sendA11y = stringResource(R.string.verify_send_a11y)
                PillButton(
                    text = stringResource(R.string.pair_share_verify),
                    onClick = share,
                    modifier = Modifier.semantics { contentDescription = sendA11y },
                    fill = Color.White,
                    enabled = !checking,
                    busy = checking,
                )
            }
        }
    }
}
