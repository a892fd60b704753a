/*
 * Maps an index to a key computed from the upload at that index.
 */
package com.example.ui.screens

private class ChatRoomItemKey(
    private val key: (PendingMediaUpload) -> Any,
    private val items: List<PendingMediaUpload>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
