/*
 * Picks the admin all-chats source by an enabled flag and relays every value from it into the
 * collector.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.adminAllChatsForEnabled(
    viewModel: MobiChatViewModel,
    enabled: Boolean,
) {
    val flow: Flow<Any?> = if (enabled) {
        viewModel.repository.observeAllChatsForAdmin(viewModel.getCurrentUserId())
    } else {
        // When disabled, the collector gets exactly one empty list and then completes.
        flowOf(emptyList<Any?>())
    }
    emitAll(flow)
}
