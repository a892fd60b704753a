/*
 * Cancellation is rethrown so collection stops; any other failure emits one empty user list.
 */
package com.example.ui

import java.util.concurrent.CancellationException

private suspend fun kotlinx.coroutines.flow.FlowCollector<List<com.example.data.UserPublic>>.adminUsersErrorHandler(
    error: Throwable
) {
    if (error is CancellationException) throw error
    emit(emptyList())
}
