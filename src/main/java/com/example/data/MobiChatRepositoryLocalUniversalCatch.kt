/*
 * Handles a failed universal-message flow by emitting an empty list in place of the error.
 */
package com.example.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class MobiChatRepositoryLocalUniversalCatch {
    suspend operator fun invoke(
        collector: FlowCollector<List<UniversalMessage>>,
        err: Throwable
    ) {
        // Cancellation is rethrown so coroutine cancellation still propagates.
        if (err is CancellationException) throw err
        collector.emit(emptyList())
    }
}
