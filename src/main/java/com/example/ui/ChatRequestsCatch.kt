/*
 * Turns a failed list flow into a single empty list, but rethrows cancellation so coroutine
 * shutdown still propagates.
 */
package com.example.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun <T> FlowCollector<List<T>>.emitEmptyOnChatRequestsError(err: Throwable) {
    if (err is CancellationException) throw err
    emit(emptyList())
}
