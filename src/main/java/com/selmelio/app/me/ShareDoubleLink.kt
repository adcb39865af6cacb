/*
 * Creates an invite link and shares it, and reports problems through noteState. makingState is
 * true while makeLink runs. After that, a link with a URL gets a haptic tick and is sent, and a
 * notice is shown only when text yields a value for it.
 */
package com.selmelio.app.me

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.runtime.MutableState
import com.selmelio.app.pair.DoubleResult

/** Makes a fresh invite link and hands it to [share], or to the system share
 *  sheet when no [share] is given. */
internal suspend fun shareDoubleLink(actions: DoubleActions, failed: Note, view: View, share: ((String) -> Unit)?, shareText: String, makingState: MutableState<Boolean>, noteState: MutableState<Note?>, context: Context, shareTitle: String) {
    makingState.value = true
    val made = actions.makeLink()
    makingState.value = false
    when (made) {
        is DoubleResult.Linked -> {
            val url = made.url
            // A Linked result without a URL counts as a failure.
            if (url == null) noteState.value = failed
            else {
                view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                // With no share callback, opens a chooser with FLAG_ACTIVITY_NEW_TASK, which lets
                // a non-Activity context start it.
                val send: (String) -> Unit = share ?: { text ->
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                            shareTitle
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                send(doubleShareText(url, shareText))
            }
        }
        is DoubleResult.Notice -> made.notice.text()?.let { noteState.value = Note(it, made.notice.spoken()) }
    }
}
