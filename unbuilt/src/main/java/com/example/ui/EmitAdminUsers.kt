/*
 * Streams every user for the admin view: empty when disabled, direct for a bootstrapped admin, and
 * otherwise gated by the admin document.
 */
package com.example.ui

import com.example.data.UserPublic
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

suspend fun MobiChatViewModel.emitAdminUsers(it: Boolean, collector: FlowCollector<List<UserPublic>>) {
    val flow = when {
        !it -> flowOf(emptyList())
        isBootstrappedAdmin() -> repository.observeAllUsersForAdmin(getCurrentUserId())
        else -> isAdminDoc().flatMapLatest {
            if (it && canManageData()) {
                repository.observeAllUsersForAdmin(getCurrentUserId())
            } else {
                flowOf(emptyList<UserPublic>())
            }
        }
    }
    collector.emitAll(flow)
}
