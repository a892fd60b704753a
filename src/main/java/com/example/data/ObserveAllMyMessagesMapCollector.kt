/*
 * Maps each upstream batch of local rows to encrypted messages sorted oldest first, dropping
 * universal-chat rows and expired ones.
 */
package com.example.data

import com.example.data.local.LocalMessageEntity
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class ObserveAllMyMessagesMapCollector(
    private val downstream: FlowCollector<List<EncryptedMessage>>
) : FlowCollector<List<LocalMessageEntity>> {
    override suspend fun emit(value: List<LocalMessageEntity>) {
        val nowMsActive = System.currentTimeMillis()
        // Zero means the row never expires; disappearAtMs 5000 is dropped once the clock reaches
        // 5000.
        val visibleRows = value.filter { e -> e.chatId != "universal" &&
            (e.disappearAtMs == 0L || e.disappearAtMs > nowMsActive) }
        downstream.emit(
            visibleRows.map { it.toEncryptedMessage() }
                .sortedWith(ObserveAllMyMessagesComparator())
        )
    }
}
