package com.example.data

import androidx.annotation.Keep

/**
 * Full message envelope.
 * Doubles as: reply-to, view-once, screenshot alert, large-file chunking
 */
@Keep
data class EncryptedMessage(
    val id: String = "",
    val chatId: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val memberUids: List<String> = emptyList(),

    val messageType: String = "TEXT",

    // Cryptography Payload
    val ciphertextB64: String = "",
    val ivB64: String = "",
    val senderPublicKeyB64: String = "",
    val encryptionScheme: String = "",

    // Attached Media / Files
    val fileName: String? = null,
    val fileMimeType: String? = null,
    val fileSizeBytes: Long? = null,
    val audioDurationSec: Long? = null,
    val audioUrl: String? = null,
    val waveform: List<Int> = emptyList(),

    // --- Advanced Properties ---
    val replyToId: String? = null,
    val replyToSender: String? = null,
    val replyToText: String? = null,
    val viewOnce: Boolean = false,
    val viewOnceOpenedBy: List<String> = emptyList(),
    val mediaCleared: Boolean = false,
    val screenshotAlertBy: String? = null,

    // Metadata
    val forwarded: Boolean = false,
    val forwardCount: Long = 0L,
    val deliveryState: String = "SENT",
    val readByUids: List<String> = emptyList(),
    val receivedByUids: List<String> = emptyList(),
    val chunkCount: Long = 0L,
    val thumbnailB64: String? = null,

    // Sticker & GIF ids
    val stickerId: String? = null,
    val gifId: String? = null,

    // Reactions & Votes mappings
    val reactions: Map<String, List<String>> = emptyMap(),
    val pollVotes: Map<String, List<String>> = emptyMap(),

    val edited: Boolean = false,
    val editedAt: Timestamp? = null,

    // Disappear time in milliseconds
    val disappearAtMs: Long = 0L,

    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
