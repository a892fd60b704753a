/*
 * Wraps an upstream flow of chat room lists and removes rooms whose ids repeat.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DistinctRoomsByIdFlow(private val flow: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect call builds a fresh wrapper and collects the upstream again.
        flow.collect(DistinctRoomsByIdFlowCollector(collector))
    }
}
