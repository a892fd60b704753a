/*
 * Keeps watch parties and their comments in memory as two state flows, so the observe methods
 * re-emit whenever a write method assigns a new value. Writes never change a list in place; each
 * builds a new list or map and assigns it, which is what lets collectors see the change. Parties
 * are matched by id, and comments are keyed by party id on their own, so ending a party leaves its
 * comments stored.
 */
package com.example.data

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class LiveAndWatchPartyRepository(
    @Suppress("UNUSED_PARAMETER") private val appContext: Context
) {
    private val parties = MutableStateFlow<List<WatchParty>>(emptyList())
    private val comments = MutableStateFlow<Map<String, List<WatchPartyComment>>>(emptyMap())

    /**
     * Only parties whose live flag is true are emitted.
     */
    fun observeWatchParties(): Flow<List<WatchParty>> = parties.map { list -> list.filter { it.live } }

    /**
     * Emits null when no party has the id, for example after endWatchParty removed it.
     */
    fun observeWatchParty(partyId: String): Flow<WatchParty?> = parties.map { list -> list.firstOrNull { it.id == partyId } }

    fun observeWatchPartyComments(partyId: String): Flow<List<WatchPartyComment>> = comments.map { map -> map[partyId] ?: emptyList() }

    suspend fun startWatchParty(
        host: UserPublic,
        title: String,
        sourceType: String,
        sourceUrl: String,
        channelId: String,
        channelType: String
    ): Result<WatchParty> {
        // Removes the dashes from a random UUID and keeps its first 16 hex characters after the
        // prefix.
        val partyId = "wp_" + UUID.randomUUID().toString().replace("-", "").take(16)
        val party = WatchParty(
            id = partyId,
            hostId = host.userId,
            hostName = host.displayName,
            hostUsername = host.username,
            hostAvatarData = host.avatarData,
            title = title.trim(),
            sourceType = sourceType,
            sourceUrl = sourceUrl.trim(),
            channelId = channelId,
            channelType = channelType,
            watchingUids = listOf(host.userId),
            watchingNames = mapOf(host.userId to host.displayName),
            live = true,
            createdAt = Timestamp.now(),
            updatedAt = Timestamp.now()
        )
        // Prepending puts the newest party first in every observer's list.
        parties.value = listOf(party) + parties.value
        return Result.success(party)
    }

    suspend fun syncWatchPartyPlayback(partyId: String, paused: Boolean, positionMs: Long) {
        // An unknown partyId yields an equal list, which StateFlow's equality check does not
        // re-emit.
        parties.value = parties.value.map { option ->
            if (option.id == partyId) {
                option.copy(paused = paused, positionMs = positionMs, updatedAt = Timestamp.now())
            } else option
        }
    }

    suspend fun joinOrLeaveWatchParty(party: WatchParty, user: UserPublic, joining: Boolean) {
        parties.value = parties.value.map { p ->
            if (p.id == party.id) {
                // distinct stops a repeated join from listing the same user twice, so the single
                // removal on leave is enough.
                val newList = if (joining) {
                    (p.watchingUids + user.userId).distinct()
                } else {
                    p.watchingUids - user.userId
                }
                val newNames = if (joining) p.watchingNames + (user.userId to user.displayName) else p.watchingNames - user.userId
                p.copy(watchingUids = newList, watchingNames = newNames)
            } else p
        }
    }

    suspend fun sendWatchPartyComment(partyId: String, author: UserPublic, text: String): Result<Unit> {
        // Dashes are kept here, so the 12 characters are 8 hex digits, a dash and 3 more.
        val commentId = "wpc_" + UUID.randomUUID().toString().take(12)
        val com = WatchPartyComment(
            id = commentId,
            partyId = partyId,
            authorId = author.userId,
            authorName = author.displayName,
            text = text.trim(),
            createdAt = Timestamp.now()
        )
        val currentComments = comments.value[partyId] ?: emptyList()
        // Replaces only this party's entry and keeps comments in send order.
        comments.value = comments.value + (partyId to (currentComments + com))
        return Result.success(Unit)
    }

    suspend fun endWatchParty(partyId: String): Result<Unit> {
        parties.value = parties.value.filter { it.id != partyId }
        return Result.success(Unit)
    }
}
