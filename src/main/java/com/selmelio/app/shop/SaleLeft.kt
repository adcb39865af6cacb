package com.selmelio.app.shop

import java.time.LocalDate

/** How long a sale has left. */
sealed interface SaleLeft {
	/** Runs until the given date. */
	data class Until(val date: LocalDate) : SaleLeft

	/** Ends today. */
	data object LastDay : SaleLeft

	/** A number of days left. */
	data class Days(val n: Int) : SaleLeft
}
