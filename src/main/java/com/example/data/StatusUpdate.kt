/*
 * Carries one status post as an immutable value: author identity, a caption, a media kind that
 * defaults to TEXT with optional media, video and song fields, a text background color, and view
 * and like bookkeeping with expiry and timestamps.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class StatusUpdate(
    val id: String = "",
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val verifiedBlackStar: Boolean = false,
    val caption: String = "",
    val feeling: String = "",
    val mediaType: String = "TEXT",
    val mediaData: String? = null,
    val videoData: String? = null,
    val songTitle: String? = null,
    val songArtist: String? = null,
    val songTrackId: String? = null,
    val songPreviewUrl: String? = null,
    val songArtworkUrl: String? = null,
    /** Optional Base64 audio payload for the status song. */
    val songAudioB64: String? = null,
    // Default text-status background.
    val bgColorHex: String = "#075E54",
    val active: Boolean = true,
    val viewerUids: List<String> = emptyList(),
    /** uid → viewedAt timestamp. */
    val viewerTimes: Map<String, Long> = emptyMap(),
    /** uids who liked this status. */
    val likedByUids: List<String> = emptyList(),
    val likeCount: Long = 0L,
    val expiresAt: Timestamp? = null,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
)
