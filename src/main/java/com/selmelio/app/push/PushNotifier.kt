/*
 * Builds and posts the app's push notifications on three channels, and later updates them after
 * the user replies. post creates the channels and builds a tap intent whose extras tell
 * MainActivity what to open. It styles the notice as a conversation when it has both a pet look
 * and a pet name, and as big text otherwise, then adds reply actions when there is a reply target.
 * Each notification is posted under its tag with id 0, and replied finds it again by that same
 * pair.
 */
package com.selmelio.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.content.LocusId
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Build
import com.selmelio.app.MainActivity
import com.selmelio.app.R
import com.selmelio.core.art.PetLook

/** Builds and posts push notifications. */
object PushNotifier {

    /** A tapped notification's extras tell MainActivity what to open. */
    const val EXTRA_EVENT = "com.selmelio.app.push.EVENT"
    /**
     * Extra keys read back on tap: the letter, event and bond extras are only put when their
     * values are non-null, so readers must treat them as optional.
     */
    const val EXTRA_LETTER_ID = "com.selmelio.app.push.LETTER_ID"

    const val EXTRA_EVENT_ID = "com.selmelio.app.push.EVENT_ID"
    const val EXTRA_BOND_ID = "com.selmelio.app.push.BOND_ID"
    // Token from PushTapToken, sent along with every tap.
    const val EXTRA_TAP_TOKEN = "com.selmelio.app.push.TAP_TOKEN"

    /**
     * Registers the love, nudges and us channels at high, default and low importance. Creating a
     * channel whose id already exists only refreshes its name and description, so calling this on
     * every post keeps the user's own importance settings.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(
            listOf(
                createChannel(context, PushChannel.LOVE, NotificationManager.IMPORTANCE_HIGH, R.string.push_channel_love, R.string.push_channel_love_desc),
                createChannel(context, PushChannel.NUDGES, NotificationManager.IMPORTANCE_DEFAULT, R.string.push_channel_nudges, R.string.push_channel_nudges_desc),
                createChannel(context, PushChannel.US, NotificationManager.IMPORTANCE_LOW, R.string.push_channel_us, R.string.push_channel_us_desc),
            )
        )
    }

    private fun createChannel(
        context: Context,
        channel: PushChannel,
        importance: Int,
        nameRes: Int,
        descRes: Int,
    ): NotificationChannel = NotificationChannel(channel.id, context.getString(nameRes), importance).apply {
        description = context.getString(descRes)
    }

    fun post(context: Context, notice: PushNotice, event: String, letterId: String? = null) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (!manager.areNotificationsEnabled()) return
        ensureChannels(context)

        val appName = context.getString(R.string.app_name)
        // Request code per tag and bond.
        val id = (notice.tag + (notice.bondId ?: "")).hashCode()
        val tap = Intent(context, MainActivity::class.java).apply {
            putExtra(EXTRA_EVENT, event)
            letterId?.let { putExtra(EXTRA_LETTER_ID, it) }
            notice.eventId?.let { putExtra(EXTRA_EVENT_ID, it) }
            notice.bondId?.let { putExtra(EXTRA_BOND_ID, it) }
            putExtra(EXTRA_TAP_TOKEN, PushTapToken.get(context))
            // One destination, however many times it is tapped.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val tapIntent = PendingIntent.getActivity(
            context,
            id,
            tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Without a title the app name is shown, and the public version also falls back to the app
        // name when publicText is empty.
        val builder = Notification.Builder(context, notice.channel.id)
            .setSmallIcon(R.drawable.ic_push)
            .setColor(0xFFFF5FA2.toInt())
            .setContentTitle(notice.title ?: appName)
            .setContentText(notice.text)
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
            // Locked screens show only the generic public version below.
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(
                Notification.Builder(context, notice.channel.id)
                    .setSmallIcon(R.drawable.ic_push)
                    .setColor(0xFFFF5FA2.toInt())
                    .setContentTitle(appName)
                    .setContentText(notice.publicText.ifEmpty { appName })
                    .build()
            )

        val pet = notice.pet
        val petName = notice.petName
        // Conversation style needs both a pet look and a pet name; otherwise the full text is
        // shown as expandable big text.
        if (pet != null && petName != null) {
            styleAsConversation(context, builder, notice, pet, petName, event)
        } else {
            builder.setStyle(Notification.BigTextStyle().bigText(notice.text))
        }

        notice.reply?.let { addReplyActions(context, builder, notice, it) }

        notice.group?.let { builder.setGroup(it) }

        if (notice.silent) {
            // Alerts only through the group summary.
            builder.setOnlyAlertOnce(true)
            // GROUP_ALERT_SUMMARY only applies to grouped notifications, so a silent notice
            // without its own group is grouped under its tag for the behavior to take effect.
            if (notice.group == null) builder.setGroup(notice.tag)
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        }

        // The fixed id 0 makes the tag alone the notification's identity: a later post with the
        // same tag replaces it, and replied looks it up by the same tag and id.
        manager.notify(notice.tag, 0, builder.build())
    }

    private fun replyIntent(context: Context, notice: PushNotice, target: ReplyTarget, action: String): Intent =
        Intent("com.selmelio.app.push.REPLY").setClass(context, ReplyReceiver::class.java)
            // The action rides in the data URI as well as in an extra, so each action's
            // PendingIntent stays distinct (filterEquals ignores extras).
            .setData(Uri.parse("selmelio-reply://$action/${Uri.encode(notice.tag)}"))
            .putExtra("com.selmelio.app.push.REPLY_ACTION", action)
            .putExtra("com.selmelio.app.push.REPLY_TAG", notice.tag)
            .putExtra("com.selmelio.app.push.REPLY_COUPLE", target.coupleId)
            .putExtra("com.selmelio.app.push.REPLY_BOND", target.bondId)
            .putExtra("com.selmelio.app.push.REPLY_KEY", target.keyId)

    /**
     * The request code (tag + action) keeps the actions of one notice in separate slots, and
     * FLAG_UPDATE_CURRENT refreshes their extras when the same notice is posted again.
     */
    private fun replyPending(
        context: Context,
        notice: PushNotice,
        target: ReplyTarget,
        action: String,
        flags: Int,
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        (notice.tag + action).hashCode(),
        replyIntent(context, notice, target, action),
        flags or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun replySimpleAction(
        context: Context,
        notice: PushNotice,
        target: ReplyTarget,
        action: String,
        labelRes: Int,
    ): Notification.Action = Notification.Action.Builder(
        null,
        context.getString(labelRes),
        replyPending(context, notice, target, action, PendingIntent.FLAG_IMMUTABLE),
    ).build()

    private fun addReplyActions(
        context: Context,
        builder: Notification.Builder,
        notice: PushNotice,
        target: ReplyTarget,
    ) {
        // Bestie notices get no smooch-back button, leaving only poke and write.
        if (!notice.bestie) {
            builder.addAction(replySimpleAction(context, notice, target, "smooch", R.string.reply_smooch_back))
        }
        builder.addAction(replySimpleAction(context, notice, target, "poke", R.string.reply_poke_back))

        // Inline replies need a mutable PendingIntent to receive the typed text.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Below Android S, a flag value of 0 leaves the PendingIntent mutable by default; the
        // typed text comes back in the RemoteInput results under the key reply_text.
        val input = RemoteInput.Builder("reply_text")
            .setLabel(context.getString(R.string.reply_note_hint))
            .build()
        builder.addAction(
            Notification.Action.Builder(
                null,
                context.getString(R.string.reply_write_back),
                replyPending(context, notice, target, "write", flags),
            ).addRemoteInput(input).build()
        )
    }

    /**
     * Updates a posted notice after the user replied from it, without alerting again. Returns
     * quietly if no notification with this tag and id 0 is still showing.
     */
    fun replied(context: Context, tag: String, message: CharSequence?, keepActions: Boolean = false) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val existing = manager.activeNotifications.firstOrNull { it.tag == tag && it.id == 0 } ?: return
        val builder = Notification.Builder.recoverBuilder(context, existing.notification).setOnlyAlertOnce(true)
        // What was sent is added to the conversation as the user's own message.
        if (message != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The sent message is appended only when the recovered style is MessagingStyle; a
            // big-text notice is just rebuilt.
            val style = builder.style
            if (style is Notification.MessagingStyle) {
                val you = Person.Builder().setName(context.getString(R.string.reply_you)).build()
                style.addMessage(Notification.MessagingStyle.Message(message, System.currentTimeMillis(), you))
            }
        }
        val rebuilt = builder.build()
        // Clearing actions after build removes the reply buttons from the shown notification
        // unless keepActions is true.
        if (!keepActions) rebuilt.actions = null
        manager.notify(tag, 0, rebuilt)
    }

    /**
     * Shows the notice as a message from the pet. From API 28 the pet is a Person with an avatar,
     * and from API 29 the notification is tied to a long-lived conversation shortcut.
     */
    @Suppress("DEPRECATION") // Before API 28 MessagingStyle has only the CharSequence forms.
    private fun styleAsConversation(
        context: Context,
        builder: Notification.Builder,
        notice: PushNotice,
        look: PetLook,
        petName: String,
        event: String,
    ) {
        val timestamp = System.currentTimeMillis()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            builder.setStyle(Notification.MessagingStyle(petName).addMessage(notice.text, timestamp, petName))
            return
        }

        // If the avatar fails, the result is null: the person is then built without an icon, and
        // no shortcut is published.
        val avatar = runCatching { PetAvatar.icon(look) }.getOrNull()
        val person = Person.Builder()
            .setName(petName)
            .setImportant(true)
            .apply { avatar?.let { setIcon(it) } }
            .build()
        builder.setStyle(Notification.MessagingStyle(person).addMessage(Notification.MessagingStyle.Message(notice.text, timestamp, person)))

        // Conversation notifications are backed by a long-lived shortcut. Silently skipped if
        // anything here throws.
        val conversationId = notice.conversationId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && conversationId != null && avatar != null) {
            // The shortcut and the locus share one id, so the notification links to that shortcut;
            // for example, conversation 42 gives bond-42.
            val shortcutId = "bond-$conversationId"
            runCatching {
                val shortcut = ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(petName)
                    .setIcon(avatar)
                    .setLongLived(true)
                    .setPerson(person)
                    .setLocusId(LocusId(shortcutId))
                    .setIntent(
                        Intent(context, MainActivity::class.java)
                            .setAction(Intent.ACTION_VIEW)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra(EXTRA_EVENT, event)
                            .apply { notice.bondId?.let { putExtra(EXTRA_BOND_ID, it) } }
                            .putExtra(EXTRA_TAP_TOKEN, PushTapToken.get(context))
                    )
                    .build()
                val shortcuts = context.getSystemService(ShortcutManager::class.java)
                // API 30 adds pushDynamicShortcut; older versions add the shortcut to the dynamic
                // list instead. A null ShortcutManager publishes nothing, but the ids below are
                // still set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) shortcuts?.pushDynamicShortcut(shortcut)
                else shortcuts?.addDynamicShortcuts(listOf(shortcut))
            }
            builder.setShortcutId(shortcutId).setLocusId(LocusId(shortcutId))
        }
    }
}
