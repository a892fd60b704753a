package com.example.data

/** One viewer of a status, with whether they liked it. */
data class StatusViewerEntry(
    val userId: String,
    val user: UserPublic?,
    val hasLiked: Boolean,
    val viewedAtMs: Long? = null,
)
