package com.example.data

import androidx.annotation.Keep

/**
 * A chunk of media data, Base64-encoded.
 */
@Keep
data class MediaChunk(
    val id: String = "",
    val chunkIndex: Int = 0,
    val dataB64: String = "",
    val memberUids: List<String> = emptyList()
)
