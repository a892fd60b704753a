/*
 * Wraps a paired flow so collectors see only the message lists. Each collect call collects the
 * upstream again through ChatMessagesFirstCollector, which discards the pending ids.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Drops the pending ids and emits only the messages. */
internal fun Flow<Pair<List<EncryptedMessage>, Set<String>>>.chatMessagesFirst(): Flow<List<EncryptedMessage>> {
    val existing = this
    return object : Flow<List<EncryptedMessage>> {
        override suspend fun collect(collector: FlowCollector<List<EncryptedMessage>>) {
            existing.collect(ChatMessagesFirstCollector(collector))
        }
    }
}
