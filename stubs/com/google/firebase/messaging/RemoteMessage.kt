/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, whose
 * service can't be reached from here): a push message, built from its data map.
 */
package com.google.firebase.messaging

/** One push message, as handed to [FirebaseMessagingService.onMessageReceived]. */
class RemoteMessage(val data: Map<String, String>)
