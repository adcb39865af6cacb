package com.selmelio.app.me

import java.time.Instant

// Today as an instant.
internal val MoodCalendarCardNow: () -> Instant = Instant::now
