package com.selmelio.app.me

import java.time.Instant

// Today as an instant.
internal val MoodCalendarSheetNow: () -> Instant = Instant::now
