/*
 * Turns the upstream flow into a flow of string sets by collecting it through a new
 * PinnedChatsCollector for every collect call.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PinnedChatsFlow(
    private val flow: Flow<Any?>,
    private val appPreferences: AppPreferences
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) =
        flow.collect(PinnedChatsCollector(collector, appPreferences))
}
