/*
 * Streams a user's pending posts into the collector; a null or blank id emits one empty list
 * without a repository query.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun MobiChatViewModel.emitPendingPosts(it: String?, collector: FlowCollector<List<PostDto>>) {
    val u = it
    val flow = if (u.isNullOrBlank()) flowOf(emptyList()) else repository.observePendingPosts(u)
    collector.emitAll(flow)
}
