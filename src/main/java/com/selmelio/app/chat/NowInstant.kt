package com.selmelio.app.chat

import java.time.Instant

/** Supplies the current instant. */
private object NowInstant : Function0<Instant> { override fun invoke(): Instant = Instant.now() }
