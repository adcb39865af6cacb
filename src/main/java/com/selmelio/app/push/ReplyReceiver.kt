/*
 * Turns a reply action from a notification into a queued outbox message. onReceive only accepts
 * ACTION_REPLY and then calls handle. handle reads the extras and maps the action to a gesture
 * kind. For letters it reads the RemoteInput text. It finds the key whose hex id matches, seals
 * any text, appends an entry, schedules the drain and updates the notification through
 * PushNotifier.replied. Every exit after the tag is known reports back through replied.
 */
package com.selmelio.app.push

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selmelio.app.R
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.OutboxEntry
import com.selmelio.app.visit.scheduleOutbox
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.GestureKind
import java.util.UUID

/** Sends a smooch/poke straight from the notification, or a typed letter through RemoteInput:
 *  seals with the matching couple key, appends to the outbox with a fresh id and schedules
 *  the outbox drain. */
class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REPLY) return
        // handle takes the store as a parameter rather than building its own.
        handle(context, intent, SecretStore(context.filesDir, KeystoreKeyProvider()))
    }

    companion object {
        const val ACTION_REPLY = "com.selmelio.app.push.REPLY"
        const val EXTRA_KEY_ID = "com.selmelio.app.push.REPLY_KEY"
        const val EXTRA_COUPLE_ID = "com.selmelio.app.push.REPLY_COUPLE"
        const val EXTRA_BOND_ID = "com.selmelio.app.push.REPLY_BOND"
        const val EXTRA_ACTION = "com.selmelio.app.push.REPLY_ACTION"
        const val EXTRA_TAG = "com.selmelio.app.push.REPLY_TAG"
        const val KEY_TEXT = "reply_text"
        const val SMOOCH = "smooch"
        const val POKE = "poke"
        const val WRITE = "write"

        /**
         * Two lowercase hex digits per byte, so bytes 0x0a, 0xff become "0aff". This is the form
         * compared with the EXTRA_KEY_ID value.
         */
        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        internal fun handle(context: Context, intent: Intent, store: SecretStore) {
            // A missing tag or action ends handling with no notice, since replied needs the tag.
            val tag = intent.getStringExtra(EXTRA_TAG) ?: return
            val action = intent.getStringExtra(EXTRA_ACTION) ?: return
            val coupleId = intent.getStringExtra(EXTRA_COUPLE_ID)
            val keyId = intent.getStringExtra(EXTRA_KEY_ID)
            val bondId = intent.getStringExtra(EXTRA_BOND_ID)
            // Any other action string returns silently. Only WRITE carries text and maps to NOTE.
            val kind = when (action) {
                SMOOCH -> GestureKind.SMOOCH
                POKE -> GestureKind.POKE
                WRITE -> GestureKind.NOTE
                else -> return
            }
            // Typed replies are trimmed and capped at 140 chars; an empty one is rejected.
            val text = if (action == WRITE) {
                // Missing RemoteInput results count as empty. For example, "  hi  " becomes "hi",
                // while whitespace alone posts the invalid notice and stops before anything is
                // queued.
                RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(KEY_TEXT)?.toString()?.trim()?.take(140)?.takeIf { it.isNotEmpty() }
                    ?: run {
                        PushNotifier.replied(context, tag, null, keepActions = true)
                        return
                    }
            } else null

            // A key is looked up only with a session plus both couple and key id extras. If any of
            // these is missing, or no key id matches, replied gets null and nothing is queued.
            val key = if (store.session != null && coupleId != null && keyId != null)
                store.keyring().keys.find { hex(it.keyId) == keyId } else null
            if (key == null) { PushNotifier.replied(context, tag, null); return }

            // coupleId!! holds because key is non-null only after coupleId was checked. Smooches
            // and pokes keep sealed null.
            val sealed = text?.let { key.sealText(it, SealContext.NOTE, coupleId!!) }
            // Each entry gets a random UUID and the current time. The append comes before
            // scheduleOutbox, so the drain can find the entry.
            Outbox(context.filesDir).append(
                OutboxEntry(UUID.randomUUID().toString(), kind, sealed, null,
                    System.currentTimeMillis(), bondId = bondId))
            scheduleOutbox(context)
            // WRITE always has text here, so the resource choice only decides between smooch and
            // poke.
            val confirm = text ?: context.getString(
                if (action == SMOOCH) R.string.reply_smooch_back else R.string.reply_poke_back)
            PushNotifier.replied(context, tag, confirm)
        }
    }
}
