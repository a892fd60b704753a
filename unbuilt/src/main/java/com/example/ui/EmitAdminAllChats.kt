/*
 * Streams every chat for the admin view: empty when disabled, direct for a bootstrapped admin, and
 * otherwise gated by the admin document.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

suspend fun MobiChatViewModel.emitAdminAllChats(it: Boolean, collector: FlowCollector<List<ChatListItem>>) {
    val flow = when {
        !it -> flowOf(emptyList())
        isBootstrappedAdmin() -> repository.observeAllChatsForAdmin(getCurrentUserId())
        else -> isAdminDoc().flatMapLatest {
            if (it && canManageData()) {
                repository.observeAllChatsForAdmin(getCurrentUserId())
            } else {
                flowOf(emptyList<ChatListItem>())
            }
        }
    }
    collector.emitAll(flow)
}
