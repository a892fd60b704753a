/*
 * Animates the list to its last row, counting paged messages, an optional extra row when older
 * messages exist, and pending uploads.
 */
package com.example.ui.screens

internal suspend fun scrollToLatestMessage(
    pagedMessages: List<Any>,
    hasOlderMessages: Boolean,
    pendingUploads: androidx.compose.runtime.snapshots.SnapshotStateList<PendingMediaUpload>,
    listState: androidx.compose.foundation.lazy.LazyListState
) {
    val targetIdx = pagedMessages.lastIndex + (if (hasOlderMessages) 1 else 0) + pendingUploads.size
    // With no messages, no extra row and no uploads the index is -1, so it is clamped to 0.
    listState.animateScrollToItem(targetIdx.coerceAtLeast(0))
}
