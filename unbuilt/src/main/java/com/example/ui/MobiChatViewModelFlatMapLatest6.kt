/*
 * Builds the message stream for a chat query and relays it downstream; a null or blank query gives
 * one empty success paired with an empty set.
 */
package com.example.ui

import com.example.data.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun MobiChatViewModel.activeMessagesFlatMapLatest6(
    collector: FlowCollector<Any?>,
    query: String?
) {
    val flow: Flow<Any?> = if (query.isNullOrBlank()) {
        flowOf(UiState.Success(emptyList<ChatMessage>()) to emptySet<String>())
    } else {
        // Merges stored, optimistic, pending and deleted message state for the chat
        combine(
            repository.observeChatMessagesWithPending(query, currentUserId),
            _optimisticMessages,
            _pendingSendIds,
            _deletedMessageIds,
            activeMessagesPairFlow11(query)
        ).catch(activeMessagesPairFlow12())
    }
    // combine emits only once every source has a value; errors upstream of catch go to its
    // handler.
    collector.emitAll(flow)
}
