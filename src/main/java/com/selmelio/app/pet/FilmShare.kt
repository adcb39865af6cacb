/*
 * Shares a finished hatch film through the system chooser. The file goes out as a content URI of
 * the films FileProvider (authority "<package>.films", cache folder films/), and the chooser calls
 * back through a broadcast once a target is picked, so onChosen runs once per opened share.
 */
package com.selmelio.app.pet

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/** Hands a hatch film out to the system share sheet as a `content://` Uri. */
class FilmFileProvider : FileProvider()

/** The action of the broadcast the chooser sends when a film's target is picked. */
const val FILM_CHOSEN = "com.selmelio.app.FILM_CHOSEN"

/**
 * The `content://` Uri [FilmFileProvider] serves for [file], a film HatchFilmJob wrote under
 * `cacheDir/films/`. The provider's authority is the package name plus `.films`.
 */
fun filmUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.films", file)

/**
 * Returns the share action for a finished film. [onChosen] runs when the user picks a target in
 * the chooser, at most once for each share opened.
 */
@Composable
fun rememberFilmShare(onChosen: () -> Unit): (File) -> Unit {
    val context = LocalContext.current
    val latest = rememberUpdatedState(onChosen)
    val session = remember { FilmShareSession { latest.value() } }
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                session.chosen()
            }
        }
        // Not exported, so only the chooser's pending intent from this app reaches it.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(FILM_CHOSEN), ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose { runCatching { context.unregisterReceiver(receiver) } }
    }
    return remember(context, session) {
        { file -> shareFilm(context, file, session) }
    }
}

private fun shareFilm(context: Context, file: File, session: FilmShareSession) {
    val uri = filmUri(context, file)
    val intent = Intent(Intent.ACTION_SEND)
        .setType("video/mp4")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant reaches the stream through the ClipData.
    intent.clipData = ClipData.newRawUri("", uri)
    val chosen = PendingIntent.getBroadcast(
        context,
        0,
        Intent(FILM_CHOSEN).setPackage(context.packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    session.opened()
    context.startActivity(
        Intent.createChooser(intent, null, chosen.intentSender).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
