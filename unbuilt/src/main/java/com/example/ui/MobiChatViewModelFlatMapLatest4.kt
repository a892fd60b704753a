/*
 * Picks an admin-UID stream from the enabled flag and relays all its values downstream.
 */
package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

private suspend fun MobiChatViewModel.adminUidsFlatMapLatest4(
    collector: FlowCollector<Any?>,
    enabled: Boolean
) {
    val flow: Flow<Any?> = if (!enabled) flowOf(emptySet<String>()) else {
        if (isBootstrappedAdmin()) {
            repository.observeAdminUids()
        } else {
            // Other users derive it from isAdminDoc; transformLatest cancels prior work on each
            // new value.
            isAdminDoc().transformLatest(adminUidsLambda0FlatMapLatest1(this))
        }
    }
    collector.emitAll(flow)
}
