/*
 * Reacts to each chat-list state by picking chats that need a background message sync and
 * launching at most six on the IO dispatcher. Maps keyed by chat id hold the last launch wall time
 * and last synced update time; the in-flight set, shared with syncChatRoomOnce, stops a chat syncing
 * twice at once.
 */
package com.example.ui

import com.example.data.ChatRoom
import com.example.data.UiState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class ChatQueueRelayCollector(
    private val model: MobiChatViewModel,
    private val lastSyncedWallTime: ConcurrentHashMap<String, Long>,
    private val lastSyncedChatVersion: ConcurrentHashMap<String, Long>,
    private val inFlightChatIds: MutableSet<String>,
    private val scope: CoroutineScope
) : FlowCollector<UiState<List<ChatRoom>>> {

    override suspend fun emit(value: UiState<List<ChatRoom>>) {
        // Loading or error states give an empty list, so nothing is launched.
        val chats = (value as? UiState.Success)?.data.orEmpty()
        val activeId = model._activeChatId.value
        val nowMs = System.currentTimeMillis()

        val candidates = chats.filter { chat ->
            if (chat.id.isBlank() || chat.id == activeId) return@filter false
            val wallGap = nowMs - (lastSyncedWallTime[chat.id] ?: 0L)
            // A chat launched under 15 seconds ago is skipped; a chat never launched has a gap of
            // nowMs.
            if (wallGap < 15_000L) return@filter false

            val updateTime = chat.updatedAt?.toDate()?.time
                ?: chat.createdAt?.toDate()?.time
                ?: 0L
            val prevTime = lastSyncedChatVersion[chat.id]

            val shouldSync = if (prevTime != null) {
                // Example: stored 1000 and update 2000 syncs if someone else sent last or there
                // are over two members; your own message in a two-person chat doesn't.
                updateTime > prevTime && (chat.lastSenderId != model.currentUserId || chat.memberUids.size > 2)
            } else {
                chat.lastSenderId != model.currentUserId
            }
            if (!shouldSync && updateTime > 0L && updateTime > (prevTime ?: 0L)) {
                lastSyncedChatVersion[chat.id] = updateTime
            } else if (!shouldSync && prevTime == null) {
                // A first sighting with no usable time stores 0, so any later positive time counts
                // as newer.
                lastSyncedChatVersion[chat.id] = 0L
            }
            shouldSync
        }
        // At most six chats per emission; chats already being synced are skipped
        for (chat in candidates.take(6)) {
            // add returns false while this id's sync is still running, until its finally removes
            // it.
            if (inFlightChatIds.add(chat.id)) {
                lastSyncedWallTime[chat.id] = nowMs
                val launchedTime = chat.updatedAt?.toDate()?.time
                    ?: chat.createdAt?.toDate()?.time
                    ?: 0L
                lastSyncedChatVersion.merge(chat.id, launchedTime) { a, b -> maxOf(a, b) }
                scope.launch(Dispatchers.IO) { syncChatRoomOnce(model, chat, inFlightChatIds) }
            }
        }
    }
}
