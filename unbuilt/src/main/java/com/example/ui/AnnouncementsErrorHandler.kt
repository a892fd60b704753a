/*
 * Cancellation is rethrown so the collector stops; other errors emit one empty DirectoryUser list
 * instead.
 */
package com.example.ui

import java.util.concurrent.CancellationException

private suspend fun kotlinx.coroutines.flow.FlowCollector<List<com.example.data.DirectoryUser>>.announcementsErrorHandler(
    error: Throwable
) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
