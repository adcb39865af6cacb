package com.selmelio.app.me

import com.selmelio.core.rules.Recap
import com.selmelio.core.rules.RecapPeriod

/** The recap screen's state — browsing periods, or showing one recap. */
data class RecapUi(
    val months: List<RecapPeriod> = emptyList(),
    val years: List<RecapPeriod> = emptyList(),
    val showing: RecapPeriod? = null,
    val recap: Recap? = null,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val progress: Pair<Int, Int>? = null,
) {
    // Summarizes sizes and presence instead of printing the full contents.
    override fun toString(): String =
        "RecapUi(months=${months.size}, years=${years.size}, showing=${showing != null}, " +
            "recap=${recap != null}, loading=$loading, failed=$failed)"
}
