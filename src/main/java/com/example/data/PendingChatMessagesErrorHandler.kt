/*
 * Turns an error in the pending-messages flow into a single empty emission with no messages and no
 * ids.
 */
package com.example.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

class PendingChatMessagesErrorHandler {
    suspend fun handle(collector: FlowCollector<Pair<List<EncryptedMessage>, Set<String>>>, err: Throwable) {
        // Rethrowing cancellation lets the coroutine stop instead of emitting an empty result.
        if (err is CancellationException) throw err
        collector.emit(emptyList<EncryptedMessage>() to emptySet<String>())
    }
}
