/*
 * Fallback for a failed chat-list flow, so observers receive a list rather than the error.
 */
package com.example.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Rethrows coroutine cancellation; any other error reaches the UI as an empty list.
 */
internal suspend fun FlowCollector<List<ChatRoom>>.handleLocalChatsError(
    err: Throwable,
) {
    if (err is CancellationException) throw err
    emit(emptyList())
}
