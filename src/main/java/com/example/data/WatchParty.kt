package com.example.data

import androidx.annotation.Keep

/**
 * A Watch Party room: the host, the source being played, the shared playback
 * state (paused + position) and the users currently watching.
 */
@Keep
data class WatchParty(
    val id: String = "",

    val hostId: String = "",
    val hostName: String = "",
    val hostUsername: String = "",
    val hostAvatarData: String? = null,

    val title: String = "",
    val sourceType: String = "TV_CHANNEL",
    val sourceUrl: String = "",
    val channelId: String = "",
    /** Channel type of the source, e.g. "hls". */
    val channelType: String = "hls",

    val paused: Boolean = false,
    val positionMs: Long = 0L,
    val watchingUids: List<String> = emptyList(),
    val watchingNames: Map<String, String> = emptyMap(),
    val watchingAvatars: Map<String, String> = emptyMap(),
    val live: Boolean = true,

    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
)
