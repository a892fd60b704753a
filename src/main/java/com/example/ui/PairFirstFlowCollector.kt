/*
 * Maps each emitted pair to its first component and passes it to the downstream collector.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

class PairFirstFlowCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a Pair, including null, makes this cast throw.
        val first = (value as Pair<*, *>).first
        collector.emit(first)
    }
}
