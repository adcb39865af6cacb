/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, an AAR Maven can't
 * put on the class path here): a push message, built from its data map.
 */
package com.google.firebase.messaging

/** One push message, as handed to [FirebaseMessagingService.onMessageReceived]. */
class RemoteMessage(val data: Map<String, String>)
