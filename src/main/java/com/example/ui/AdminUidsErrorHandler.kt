/*
 * Rethrows coroutine cancellation; any other failure emits an empty admin id set instead.
 */
package com.example.ui

import java.util.concurrent.CancellationException

private suspend fun kotlinx.coroutines.flow.FlowCollector<Set<String>>.adminUidsErrorHandler(
    error: Throwable
) {
    if (error is CancellationException) throw error
    emit(emptySet())
}
