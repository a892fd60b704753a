/*
 * Holds one movie listing as an immutable record covering who posted it, how it is shown, where
 * its file lives, its price and who viewed or favorited it. Every property has a default, so
 * Kotlin also generates a no-argument constructor.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * Keeps the class and its property names through code shrinking, so matching fields by name still
 * works in release builds.
 */
@Keep
data class CinemaMovie(
    val id: String = "",
    val groupId: String = "",
    val groupName: String = "",
    val uploaderId: String = "",
    val uploaderName: String = "",
    val title: String = "",
    val description: String = "",
    val category: String = "Action",
    val posterB64: String? = null,
    val posterDrawableKey: String = "kampala",
    val driveFileId: String = "",
    val driveUrl: String = "",
    val durationSec: Long = 0L,
    val fileSizeLabel: String = "",
    val containerFormat: String = "MP4",
    val priceUgx: Long = 5000L,
    val boardTag: String = "RECENT",
    val viewCount: Long = 0L,
    val viewerUids: List<String> = emptyList(),
    val favoriteByUids: List<String> = emptyList(),
    val active: Boolean = true,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
