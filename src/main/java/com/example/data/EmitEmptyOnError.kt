/*
 * Replaces a failure with one empty list; cancellation is rethrown so collection still stops.
 */
package com.example.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<EncryptedMessage>>.emitEmptyOnError(err: Throwable) {
    if (err is CancellationException) {
        throw err
    }
    emit(emptyList())
}
