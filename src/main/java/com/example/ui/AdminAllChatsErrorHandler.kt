/*
 * Replaces a failure in a list flow with one empty list, so collectors see no rows instead of the
 * exception.
 */
package com.example.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/** Emit [emptyList] in place of the error so the flow continues; cancellation is rethrown. */
private suspend fun <T> FlowCollector<List<T>>.handleAdminAllChatsError(error: Throwable) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
