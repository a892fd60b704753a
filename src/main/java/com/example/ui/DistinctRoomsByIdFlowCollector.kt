/*
 * Forwards each emitted chat room list downstream, keeping only the first room seen for each id.
 */
package com.example.ui

import com.example.data.ChatRoom
import kotlinx.coroutines.flow.FlowCollector

class DistinctRoomsByIdFlowCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a List throws here; a bad element type fails when room.id is read.
        val list = value as List<ChatRoom>
        // Keep only the first room for each id, preserving order
        val set = HashSet<Any?>()
        val distinctRooms = ArrayList<ChatRoom>()
        for (room in list) {
            val id = room.id
            // For ids [1, 2, 1], the third add returns false, so two rooms are forwarded.
            if (set.add(id)) {
                distinctRooms.add(room)
            }
        }
        collector.emit(distinctRooms)
    }
}
