/*
 * Forwards each collected season into the producer scope's channel.
 */
package com.selmelio.app.home

import com.selmelio.core.model.Season
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class SeasonChannelCollector(
        private val scope: ProducerScope<Season>
) : FlowCollector<Season> {
    override suspend fun emit(value: Season) {
        // Suspends until the channel accepts the value, which gives backpressure.
        scope.send(value)
    }
}
