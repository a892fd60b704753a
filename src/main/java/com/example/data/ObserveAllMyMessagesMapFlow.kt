/*
 * Adapts a flow of local message rows into a flow of encrypted message lists; each collect call
 * collects upstream anew through a fresh mapping collector.
 */
package com.example.data

import com.example.data.local.LocalMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
internal class ObserveAllMyMessagesMapFlow(
    private val upstream: Flow<List<LocalMessageEntity>>
) : Flow<List<EncryptedMessage>> {
    override suspend fun collect(collector: FlowCollector<List<EncryptedMessage>>) {
        upstream.collect(ObserveAllMyMessagesMapCollector(downstream = collector))
    }
}
