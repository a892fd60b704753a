/*
 * Rethrows cancellation; any other count-flow failure is reported as zero pending items.
 */
package com.example.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Int>.handlePendingOutboxCountError(err: Throwable) {
    if (err is CancellationException) throw err
    emit(0)
}
