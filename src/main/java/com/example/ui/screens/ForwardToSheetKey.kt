/*
 * Maps a lazy-list index to the caller's key for that chat.
 */
package com.example.ui.screens

import com.example.data.ChatRoom

class ForwardToSheetKey(
    private val key: (ChatRoom) -> Any,
    private val items: List<ChatRoom>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
