/*
 * Wraps a flow of local chat entities as a flow of ChatRooms, so each collect subscribes upstream
 * through a new MyChatsMapCollector that does the mapping.
 */
package com.example.data

import com.example.data.local.LocalChatEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyChatsFlow(
    private val upstream: Flow<List<LocalChatEntity>>,
    private val uid: String
) : Flow<List<ChatRoom>> {
    override suspend fun collect(collector: FlowCollector<List<ChatRoom>>) {
        upstream.collect(MyChatsMapCollector(collector, uid))
    }
}
