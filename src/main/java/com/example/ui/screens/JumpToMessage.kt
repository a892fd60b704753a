/*
 * Scrolls to a requested message id after raising the visible tail limit enough to include it, and
 * signals the request consumed even when the id is absent.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlin.math.max

suspend fun jumpToMessage(
    jumpToMessageId: String?,
    displayedMessages: List<com.example.data.EncryptedMessage>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    onConsumedJumpToMessageId: () -> Unit,
    visibleMessageLimit: MutableIntState
) {
    if (!jumpToMessageId.isNullOrBlank() && displayedMessages.isNotEmpty()) {
        val fullIdx = displayedMessages.indexOfFirst { it.id == jumpToMessageId }
        if (fullIdx >= 0) {
            val neededLimit = displayedMessages.size - fullIdx
            if (neededLimit > visibleMessageLimit.intValue) {
                visibleMessageLimit.intValue = neededLimit
            }
            val visibleSlice = displayedMessages.takeLast(max(visibleMessageLimit.intValue, neededLimit))
            // One leading list item is counted when older messages stay hidden.
            val prefixCount = if (displayedMessages.size > visibleSlice.size) 1 else 0
            // Example: 100 messages, target 70, limit 20 gives limit 30, slice 30, prefix 1, local
            // index 1.
            val localIdx = fullIdx - (displayedMessages.size - visibleSlice.size).coerceAtLeast(0) + prefixCount
            if (localIdx >= 0) {
                listState.animateScrollToItem(localIdx)
            }
        }
        onConsumedJumpToMessageId()
    }
}
