/*
 * Wraps an upstream flow so each collection passes its values through a
 * MobiChatViewModelMap1Collector.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MobiChatViewModelMap1(private val flow: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect call builds a fresh wrapper and collects the upstream again.
        flow.collect(MobiChatViewModelMap1Collector(collector))
    }
}
