/*
 * Turns local message rows into a message list sorted by creation time, plus the set of pending
 * message ids. Deletion of expired rows is scheduled without blocking the emission.
 */
package com.example.data

import com.example.data.local.LocalMessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class ChatMessagesWithPendingCollector(
    private val collector: FlowCollector<Pair<List<EncryptedMessage>, Set<String>>>,
    private val repository: MobiChatRepository,
) : FlowCollector<List<LocalMessageEntity>> {
    override suspend fun emit(value: List<LocalMessageEntity>) {
        val now = System.currentTimeMillis()
        // Expired disappearing messages are removed in the background
        val purge = value.filter { it.disappearAtMs in 1..now }.map { it.id }
        // Deletion is launched on the repository's ioScope, so emit returns without waiting for
        // it.
        if (purge.isNotEmpty()) repository.ioScope.launch { repository.removeExpiredMessages(purge) }
        val entities = value.filterNot { it.disappearAtMs != 0L && it.disappearAtMs <= now }
        val messages = entities
            .map { it.toEncryptedMessage() }
            .sortedBy { it.createdAt }
        // Pending ids come from the unfiltered rows, so an expired pending row still counts.
        val pending = value.filter { it.deliveryState == "PENDING" }.map { it.id }.toSet()
        collector.emit(messages to pending)
    }
}
