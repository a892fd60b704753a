/*
 * Gathers candidate peer uids from rooms, requests and statuses. A room state that is not a
 * success adds none.
 */
package com.example.ui

import com.example.data.ChatRequest
import com.example.data.ChatRoom
import com.example.data.StatusUpdate
import com.example.data.UiState

internal fun candidatePeerUids(
    cState: UiState<List<ChatRoom>>,
    reqs: List<ChatRequest>,
    sts: List<StatusUpdate>
): List<String> {
    // A linked set keeps first-seen order and drops repeats. Each room gives at most 12 members,
    // and statuses give at most 40 uids.
    val out = linkedSetOf<String>()
    (cState as? UiState.Success)?.data?.forEach { room ->
        room.memberUids.take(12).forEach { out.add(it) }
    }
    reqs.forEach { req ->
        out.add(req.fromUid)
        out.add(req.toUid)
    }
    sts.take(40).forEach { out.add(it.userId) }
    return out.toList()
}
