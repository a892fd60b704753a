/*
 * Holds one chat request between two users, each identified by uid, name and username, plus a
 * status and timestamps.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
@Keep
data class ChatRequest(
    val id: String = "",
    val fromUid: String = "",
    val fromName: String = "",
    val fromUsername: String = "",
    val fromAvatarData: String? = null,
    val toUid: String = "",
    val toName: String = "",
    val toUsername: String = "",
    val participantUids: List<String> = emptyList(),
    val status: String = "PENDING",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
