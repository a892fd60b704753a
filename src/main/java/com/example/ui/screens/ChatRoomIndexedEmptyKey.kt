/*
 * Index-to-key adapter that always yields null, so items get no explicit key.
 */
package com.example.ui.screens

private class ChatRoomIndexedEmptyKey(
    private val items: List<PendingMediaUpload>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
