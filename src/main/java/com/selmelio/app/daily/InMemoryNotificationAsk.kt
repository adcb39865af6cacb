package com.selmelio.app.daily

/** Keeps the flag in memory only. */
class InMemoryNotificationAsk(override var asked: Boolean = false) : NotificationAsk
