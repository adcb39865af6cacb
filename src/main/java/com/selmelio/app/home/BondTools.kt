/*
 * The bond tools under the bond strip: a foldable "add a bestie" card that makes and shares a
 * bestie code or joins with one, and, while a bestie bond is open, its mute switch and a leave
 * button behind a confirm dialog. Every request goes through BondToolActions and runs in this
 * composable's scope; a refusal shows its BondNotice text, and a busy flag disables the controls
 * while a request is in flight.
 */
package com.selmelio.app.home

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.StickerCard
import com.selmelio.app.pair.BondResult
import com.selmelio.app.signin.InkField
import com.selmelio.core.model.Bond
import kotlinx.coroutines.launch

/**
 * The bond tools for [bonds]. [openBondId] is the open bond; its mute and leave controls show only
 * when it is a bestie bond.
 */
@Composable
fun BondTools(
    bonds: List<Bond>,
    openBondId: String?,
    actions: BondToolActions,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The last outcome to show: a string resource, or null for nothing.
    var note by remember { mutableStateOf<Int?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    val bestie = bonds.firstOrNull { it.id == openBondId && it.kind == Bond.Kind.BESTIE }

    // Runs one request with the controls disabled; a refusal shows its notice, a success [done].
    fun <T> run(request: suspend () -> BondResult<T>, done: (T) -> Unit) {
        if (busy) return
        busy = true
        note = null
        scope.launch {
            try {
                when (val r = request()) {
                    is BondResult.Done -> done(r.value)
                    is BondResult.Refused -> note = r.notice.text
                }
            } finally {
                busy = false
            }
        }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (bestie != null) {
            StickerCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The mute sticker is filled pink while the bond is muted; a tap flips it.
                    SoftButton(
                        stringResource(if (busy) R.string.bestie_saving else R.string.bestie_mute),
                        if (bestie.muted) Color(0xFFFFD6E8) else Color.White,
                        { run({ actions.setMuted(bestie.id, !bestie.muted) }) {} },
                        Modifier.semantics { selected = bestie.muted },
                        enabled = !busy,
                    )
                    InkText(stringResource(R.string.bestie_mute_sub), SelmelioType.hand(16f))
                    val leaveA11y = stringResource(R.string.bestie_leave_a11y)
                    SoftButton(
                        stringResource(R.string.bestie_leave),
                        Color.White,
                        { confirmLeave = true },
                        Modifier.semantics { contentDescription = leaveA11y },
                        enabled = !busy,
                    )
                }
            }
        }
        StickerCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val foldA11y = stringResource(if (open) R.string.bestie_add_open else R.string.bestie_add_closed)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InkText(
                        stringResource(R.string.bestie_add),
                        SelmelioType.body(18f),
                        Modifier.weight(1f).semantics { contentDescription = foldA11y },
                    )
                    SoftButton(
                        stringResource(if (open) R.string.bestie_add_hide else R.string.bestie_add_show),
                        Color.White,
                        { open = !open },
                    )
                }
                if (open) {
                    InkText(stringResource(R.string.bestie_add_note), SelmelioType.hand(17f))
                    SoftButton(
                        stringResource(R.string.bestie_make_code),
                        Color(0xFFFFD6E8),
                        {
                            // The code is shared with its link through the system chooser.
                            run(actions.makeCode) { (url, made) ->
                                val text = context.getString(R.string.bestie_share_text, made, url)
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            }
                        },
                        enabled = !busy,
                    )
                    val enter = stringResource(R.string.bestie_enter_code)
                    InkField(code, { code = it }, enter, enter, enabled = !busy)
                    SoftButton(
                        stringResource(R.string.bestie_join),
                        Color(0xFFFFD6E8),
                        {
                            run({ actions.accept(code.trim()) }) {
                                code = ""
                                note = R.string.bestie_joined
                            }
                        },
                        enabled = !busy && code.isNotBlank(),
                    )
                }
                note?.let { InkText(stringResource(it), SelmelioType.hand(17f)) }
            }
        }
    }

    if (confirmLeave && bestie != null) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { InkText(stringResource(R.string.bestie_leave_title, bestie.couple.partner.name), SelmelioType.body(18f)) },
            text = { InkText(stringResource(R.string.bestie_leave_body), SelmelioType.hand(17f)) },
            confirmButton = {
                val yes = stringResource(R.string.bestie_leave_confirm_a11y)
                SoftButton(
                    stringResource(R.string.bestie_leave),
                    Color(0xFFFFD6E8),
                    {
                        confirmLeave = false
                        run({ actions.leave(bestie.id) }) { note = R.string.bestie_left }
                    },
                    Modifier.semantics { contentDescription = yes },
                )
            },
            dismissButton = {
                SoftButton(stringResource(R.string.bestie_leave_stay), Color.White, { confirmLeave = false })
            },
        )
    }
}
