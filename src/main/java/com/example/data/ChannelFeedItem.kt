/*
 * Holds one channel entry: identity, owner, follower count, post texts and a creation time that
 * defaults to when the entry is built.
 */
package com.example.data

data class ChannelFeedItem(
    val id: String,
    val name: String,
    val handle: String,
    val description: String,
    val ownerUid: String,
    val followersCount: Int,
    val verified: Boolean = false,
    val posts: List<String> = emptyList(),
    val createdAtMs: Long = System.currentTimeMillis()
)
