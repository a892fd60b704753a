/*
 * Maps a lazy-list index to the caller's content type for the chat at that index.
 */
package com.example.ui.screens

import com.example.data.ChatRoom

class ForwardToSheetContentType(
    private val contentType: (ChatRoom) -> Any?,
    private val items: List<ChatRoom>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
