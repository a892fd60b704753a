/*
 * Adapts a downstream collector to accept message and pending-id pairs, forwarding only each
 * pair's first element.
 */
package com.example.data

import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessagesFirstCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<Pair<T, Set<String>>> {
    override suspend fun emit(value: Pair<T, Set<String>>) {
        collector.emit(value.first)
    }
}
