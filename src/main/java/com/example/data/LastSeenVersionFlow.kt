/*
 * Turns the upstream flow into a String flow by collecting it through a fresh
 * LastSeenVersionCollector for every collect call.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LastSeenVersionFlow(
    private val flow: Flow<Any?>,
    private val appPreferences: AppPreferences
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        flow.collect(LastSeenVersionCollector(collector, appPreferences))
}
