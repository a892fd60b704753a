/*
 * Builds a lazy-list key from an index and the upload stored there.
 */
package com.example.ui.screens

private class ChatRoomIndexedKey(
    private val key: (Int, PendingMediaUpload) -> Any,
    private val items: List<PendingMediaUpload>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
