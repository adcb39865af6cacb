/*
 * Turns card files into content URIs, packs them into one send intent with a matching ClipData,
 * and starts the system chooser with a broadcast callback into this app.
 */
package com.selmelio.app.share

import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Hand a SET of cards to any app that takes one: the system chooser, so no
 * particular app is assumed.
 *
 * Singular gets SEND, plural gets SEND_MULTIPLE. ClipData mirrors the stream
 * so the read grant covers every URI, and the pending broadcast tells the app
 * when the user has chosen a target.
 */
class ChooserSetLauncher(
    private val context: Context,
    private val mime: String = "image/png",
) : CardSetLauncher {
    override fun open(files: List<File>) {
        // Copied into an ArrayList because putParcelableArrayListExtra takes that type.
        val uris = ArrayList(files.map { cardUri(context, it) })
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        }
        intent.setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // An empty file list fails here, because first() throws on an empty list.
        val clip = ClipData.newRawUri("", uris.first())
        for (uri in uris.drop(1)) clip.addItem(ClipData.Item(uri))
        intent.clipData = clip
        // Request code 0 with FLAG_UPDATE_CURRENT makes every share reuse one PendingIntent.
        // setPackage keeps the broadcast inside this app.
        val chosen = PendingIntent.getBroadcast(
            context,
            0,
            Intent("com.selmelio.app.CARD_CHOSEN").setPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity.
        context.startActivity(
            Intent.createChooser(intent, null, chosen.intentSender).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
