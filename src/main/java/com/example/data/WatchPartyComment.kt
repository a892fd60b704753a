package com.example.data

import androidx.annotation.Keep

/** A comment posted in a Watch Party chat. */
@Keep
data class WatchPartyComment(
    val id: String = "",
    val partyId: String = "",
    val authorId: String = "",
    val authorName: String = "",
    val text: String = "",
    val createdAt: Timestamp? = null,
)
