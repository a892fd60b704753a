/*
 * Picks the message flow for one chat id and forwards all of its lists into the given collector.
 */
package com.example.ui

import com.example.data.observeAndRelayChatMessages
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun transformChatQueueMessages(
    model: MobiChatViewModel,
    collector: FlowCollector<List<*>>,
    chatId: String?
) {
    // A null or blank id yields a single empty list; otherwise repository errors go to
    // chatQueueRelayError instead of straight to the collector.
    val flow =
        if (chatId.isNullOrBlank()) flowOf(emptyList())
        else model.repository.observeAndRelayChatMessages(chatId, model.currentUserId)
            .catch { error -> chatQueueRelayError(chatId, error) }
    collector.emitAll(flow)
}

/** Logs a paused relay of one chat's messages; cancellation is rethrown. */
internal fun chatQueueRelayError(chatId: String, error: Throwable) {
    if (error is java.util.concurrent.CancellationException) throw error
    android.util.Log.w("MobiChatVM", "Chat queue relay paused for $chatId", error)
}
