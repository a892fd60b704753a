/*
 * Turns a stream of stored message rows into universal messages, emitting one mapped list for each
 * upstream list. Nothing runs until a collector calls collect, and each collect call collects the
 * upstream anew.
 */
package com.example.data

import com.example.data.local.LocalMessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MobiChatRepositoryUniversalMessagesMapFlow(
    private val upstream: Flow<List<LocalMessageEntity>>
) : Flow<List<UniversalMessage>> {
    override suspend fun collect(collector: FlowCollector<List<UniversalMessage>>) {
        // Each row loses a leading "uni_" id prefix if it has one, so uni_42 becomes 42. Its
        // millisecond time becomes a Timestamp.
        upstream.collect { list ->
            collector.emit(list.map { msg ->
                UniversalMessage(
                    id = msg.id.removePrefix("uni_"),
                    senderId = msg.senderId,
                    senderName = msg.senderName,
                    messageType = msg.messageType,
                    text = msg.ciphertextB64,
                    mediaData = msg.thumbnailB64,
                    audioDurationSec = msg.audioDurationSec,
                    replyToId = msg.replyToId,
                    replyToSender = msg.replyToSender,
                    replyToText = msg.replyToText,
                    forwarded = msg.forwarded,
                    createdAt = Timestamp.fromMillis(msg.createdAtMs)
                )
            })
        }
    }
}
