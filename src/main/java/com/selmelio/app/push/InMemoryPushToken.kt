package com.selmelio.app.push

/** In-memory implementation of [PushTokenStore]. */
class InMemoryPushToken(override var sent: String? = null) : PushTokenStore
