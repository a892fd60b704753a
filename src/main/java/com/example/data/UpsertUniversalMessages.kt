/*
 * Turns community-chat messages into local message rows and saves them in one batch. Text messages
 * with non-blank text are also appended to phone storage while each row is built, so those appends
 * happen before the database write. Every row belongs to the "universal" conversation, is marked
 * plaintext and delivered, and lists only myUid as participant.
 */
package com.example.data

import com.example.data.local.LocalMessageEntity
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.coroutineScope

suspend fun MobiChatRepository.upsertUniversalMessages(list: List<UniversalMessage>, myUid: String): Unit = coroutineScope {
        val rows = list.map { m ->
            val created = m.createdAt?.toDate()?.time ?: System.currentTimeMillis()
            // Text messages are also appended to phone storage
            if (m.messageType == "TEXT" && m.text.isNotBlank()) {
                DeviceVaultManager.appendChatTextToPhoneStorage(
                    appContext,
                    "uni_${m.id}",
                    "universal",
                    "Community Chat",
                    m.senderName.ifBlank { "Member" },
                    m.text,
                    created
                )
            }
            // The same "uni_"-prefixed id goes to phone storage and to the row, so both records
            // share one key per message.
            LocalMessageEntity(
                id = "uni_${m.id}",
                chatId = "universal",
                senderId = m.senderId,
                senderName = m.senderName,
                memberUidsJson = LocalMessageEntity.encodeStringList(listOf(myUid)),
                messageType = m.messageType,
                ciphertextB64 = m.text,
                senderPublicKeyB64 = "",
                encryptionScheme = PLAIN_SCHEME,
                ivB64 = "PLAINTEXT",
                deliveryState = "DELIVERED",
                replyToId = m.replyToId,
                replyToSender = m.replyToSender,
                replyToText = m.replyToText,
                thumbnailB64 = m.mediaData,
                forwarded = m.forwarded,
                audioDurationSec = m.audioDurationSec,
                createdAtMs = created,
                updatedAtMs = created
            )
        }
        // runCatching swallows database failures, so the function returns normally even when no
        // rows are stored, and phone-storage appends already made are not undone.
        runCatching { localChatDao.upsertMessages(rows) }
    }
