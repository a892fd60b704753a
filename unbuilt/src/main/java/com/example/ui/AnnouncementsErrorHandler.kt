/*
 * Cancellation is rethrown so the collector stops; other errors emit one empty UserPublic list
 * instead.
 */
package com.example.ui

import java.util.concurrent.CancellationException

private suspend fun kotlinx.coroutines.flow.FlowCollector<List<com.example.data.UserPublic>>.announcementsErrorHandler(
    error: Throwable
) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
