/*
 * Merges a chat's server messages with its optimistic local copies, drops deleted ids, orders by
 * creation time and combines server and local pending ids.
 */
package com.example.ui

import com.example.data.EncryptedMessage
import com.example.data.Timestamp
import com.example.data.UiState

@Suppress("NOTHING_TO_INLINE")
internal inline fun mergeActiveMessages(
    chatId: String,
    pair: Pair<List<EncryptedMessage>, Set<String>>,
    optMap: Map<String, List<EncryptedMessage>>,
    localPending: Set<String>,
    deletedIds: Set<String>
): Pair<UiState<List<EncryptedMessage>>, Set<String>> {
    val (serverList, serverPending) = pair
    // A hash set keeps the id checks in the filters below cheap.
    val serverIdSet = serverList.mapTo(HashSet(serverList.size)) { it.id }
    val optimistic = optMap[chatId].orEmpty()
        .filterNot { it.id in serverIdSet }
    // Messages without a timestamp sort after all timestamped ones
    val merged = (serverList + optimistic)
        .filterNot { it.id in deletedIds }
        .distinctBy { it.id }
        .sortedBy { it.createdAt ?: Timestamp(4611686018427387903L, 0) }
    // A local pending id is kept only if the server has not returned it and it was not deleted,
    // while server pending ids always pass through.
    val pending = serverPending + localPending.filter {
        it !in serverIdSet && it !in deletedIds
    }
    return Pair(UiState.Success(merged), pending)
}
