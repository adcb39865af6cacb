package com.selmelio.app.home

import java.time.Instant

/** The wall clock. */
internal val SeasonSheetNow: () -> Instant = Instant::now
