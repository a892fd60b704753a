/*
 * A cold flow that collects the source through a new ChatMessagesWithPendingCollector on each
 * collect call. It maps every local entity list emission to a messages and pending-ids pair.
 */
package com.example.data

import com.example.data.local.LocalMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatMessagesWithPendingFlow(
    private val flow: Flow<List<LocalMessageEntity>>,
    private val repository: MobiChatRepository,
) : Flow<Pair<List<EncryptedMessage>, Set<String>>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<EncryptedMessage>, Set<String>>>) {
        flow.collect(ChatMessagesWithPendingCollector(collector, repository))
    }
}
