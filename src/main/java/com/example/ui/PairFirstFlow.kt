/*
 * Wraps an upstream flow of pairs so each collection passes only each pair's first component
 * downstream.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairFirstFlow(private val flow: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect call builds a fresh wrapper and collects the upstream again.
        flow.collect(PairFirstFlowCollector(collector))
    }
}
