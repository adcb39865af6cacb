package com.selmelio.app.daily

/**
 * Whether the notification permission prompt has already been shown.
 */
interface NotificationAsk { var asked: Boolean }
