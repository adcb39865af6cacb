/*
 * A read-write slot for the last token sent; null means none is recorded.
 */
package com.selmelio.app.push

/** The FCM token this device last sent to the server. */
interface PushTokenStore {
    var sent: String?
}
