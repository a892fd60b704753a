/*
 * Turns the upstream flow into a Boolean flow, wrapping the downstream collector in a new
 * BgPermPromptCollector on every collect call.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BgPermPromptFlow(
    private val flow: Flow<Any?>,
    private val appPreferences: AppPreferences
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(BgPermPromptCollector(collector, appPreferences))
}
