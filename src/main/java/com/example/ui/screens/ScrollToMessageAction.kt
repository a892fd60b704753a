/*
 * Jumps to a quoted message by id. If the message is in the current page, the list scrolls to it;
 * otherwise the visible limit is widened so it can appear. The lists, flag and limit are captured
 * when the action is built.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

import com.example.data.EncryptedMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScrollToMessageAction(
    private val pagedMessages: List<EncryptedMessage>,
    private val hasOlderMessages: Boolean,
    private val scope: CoroutineScope,
    private val displayedMessages: List<EncryptedMessage>,
    private val listState: LazyListState,
    private val visibleMessageLimit: MutableIntState
) : (String) -> Unit {
    override fun invoke(qId: String) {
        // An index of -1 means the message is not in the paged slice.
        val i = pagedMessages.indexOfFirst { it.id == qId }
        if (i >= 0) {
            // Shift by one item when older messages precede the page
            val scrollPos = (if (hasOlderMessages) 1 else 0) + i
            // With older messages present and i = 4, the list scrolls to item 5.
            scope.launch { listState.animateScrollToItem(scrollPos) }
        } else {
            // Message is outside the current page: show all displayed messages
            if (displayedMessages.any { it.id == qId }) {
                // This does not scroll; it only raises the limit so the message can be shown.
                visibleMessageLimit.intValue = displayedMessages.size
            }
        }
    }
}
