/*
 * Holds one chat message: sender details, a type tag that defaults to TEXT, and optional media,
 * audio length, reply quote and forward flag.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class UniversalMessage(
    val id: String = "",
    val senderId: String = "",
    val senderUsername: String = "",
    val senderName: String = "",
    val senderAvatarData: String? = null,
    val senderAvatarUrl: String? = null,
    val messageType: String = "TEXT",
    val text: String = "",
    val mediaData: String? = null,
    val audioDurationSec: Long? = null,
    val replyToId: String? = null,
    val replyToSender: String? = null,
    val replyToText: String? = null,
    val forwarded: Boolean = false,
    val active: Boolean = true,
    val createdAt: Timestamp? = null
)
