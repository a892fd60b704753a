/*
 * Replaces a failure with one empty list but rethrows cancellation so the coroutine stops.
 */
package com.example.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

private suspend inline fun <T> FlowCollector<List<T>>.emitEmptyOnError(error: Throwable) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
