/*
 * Describes one row of the local_posts table: a cached post with the author's display fields,
 * caption, optional media and song details, and the sets of viewers and likers stored as JSON
 * array text next to their own counters.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room derives the name index_local_posts_createdAtMs for this index, which is the same name that
 * MIGRATION_1_2 creates.
 */
@Entity(tableName = "local_posts", indices = [Index(value = ["createdAtMs"])])
data class LocalPostEntity(
    @PrimaryKey val id: String,
    val authorId: String,
    val authorName: String,
    val authorUsername: String,
    val authorAvatarData: String? = null,
    val verifiedBlackStar: Boolean = false,
    val caption: String = "",
    val mediaType: String = "TEXT",
    val mediaDataB64: String? = null,
    val songTitle: String? = null,
    val songArtist: String? = null,
    val songPreviewUrl: String? = null,
    val active: Boolean = true,
    val viewerUidsJson: String = "[]",
    val viewCount: Long = 0L,
    val likedByUidsJson: String = "[]",
    val likeCount: Long = 0L,
    val createdAtMs: Long = 0L,
    val updatedAtMs: Long = 0L
)
